package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

/**
 * Shows the player's caption cues in a media3 SubtitleView. Its style is the user's system
 * caption style until the meta sets one through {@link #setStyle(CaptionStyleCompat)};
 * {@link #resetStyle()} returns to it.
 */
public class CaptionView extends FrameLayout implements TextOutput {

    private final SubtitleView subtitleView;
    private boolean customStyle = false;

    public CaptionView(Context context) {
        super(context);
        subtitleView = new SubtitleView(context);
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        resetStyle();
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        subtitleView.setCues(cueGroup.cues);
    }

    public void setStyle(CaptionStyleCompat style) {
        subtitleView.setStyle(style);
        customStyle = true;
    }

    /**
     * Scales the default caption size by scale, but never beyond maxScale when that is positive.
     */
    public void setFontScale(float scale, float maxScale) {
        float applied = maxScale > 0 ? Math.min(scale, maxScale) : scale;
        subtitleView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * applied);
    }

    public boolean hasCustomStyle() {
        return customStyle;
    }

    public void resetStyle() {
        subtitleView.setUserDefaultStyle();
        subtitleView.setUserDefaultTextSize();
        customStyle = false;
    }
}
