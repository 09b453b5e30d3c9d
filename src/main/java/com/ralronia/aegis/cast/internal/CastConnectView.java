/*
 * Shows a casting screen for the connected cast device, where the user can disconnect, start this
 * video on the device, or open the expanded controls. setCastContext must be called before
 * update() or any click, and setCastVideoPlayerListener must be called before the play button is
 * tapped, because those paths use both fields without null checks. update() fills the title from
 * the custom data of media already loaded on the receiver. When no media is loaded, it fills the
 * title from a lifelong observer on the given LiveData, which the next update() detaches.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.MetaParser;

import org.json.JSONObject;

public class CastConnectView extends FrameLayout {
    private final Context appContext;
    private final TextView titleView;
    private final TextView deviceInfoView;
    private final Button disconnectButton;
    private final View playOnCast;
    private final LinearLayout containerAll;
    private CastStateListener2 playerListener;
    private CastContext castContext;
    /**
     * Set together in update() and cleared together by removeTitleObserver, so at most one
     * observer from this view is attached at a time.
     */
    private MutableLiveData<String> observedTitle;
    private Observer<String> titleObserver;

    public CastConnectView(Context context) {
        this(context, null);
    }

    public CastConnectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout must contain every id looked up below; one ClickHandler serves all clickable
     * views, and onClick tells them apart by identity.
     */
    public CastConnectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final ClickHandler clickHandler = new ClickHandler();

        // inflate views
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.vdo_cast_connect_screen, this);

        // find and setup subviews
        containerAll = (LinearLayout) findViewById(R.id.container_all);
        containerAll.setVisibility(View.VISIBLE);
        containerAll.setOnClickListener(clickHandler);
        playOnCast = findViewById(R.id.playOnCast);
        playOnCast.setOnClickListener(clickHandler);
        disconnectButton = (Button) findViewById(R.id.btn_disconnect);
        disconnectButton.setText(PlayerUtils.INSTANCE.getLocalizedString(context, "DISCONNECT",
                R.string.cast_disconnect));
        disconnectButton.setOnClickListener(clickHandler);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setVisibility(View.VISIBLE);
        deviceInfoView = (TextView) findViewById(R.id.deviceInfo);
        deviceInfoView.setVisibility(View.VISIBLE);
        deviceInfoView.setOnClickListener(clickHandler);
        // Taps on the root view itself match no branch in onClick and do nothing.
        setOnClickListener(clickHandler);

        appContext = context;
    }

    private final class ClickHandler implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == disconnectButton) {
                endSession();
            } else if (v == playOnCast) {
                requestPlay();
            } else if (v == deviceInfoView || v == containerAll) {
                // Starts the activity only if each link of the session chain is non-null and the
                // custom data holds a "meta" string that MetaParser accepts; any failure, such as
                // no current session or a missing key, is swallowed and nothing opens.
                try {
                    // start expanded controls activity
                    JSONObject customData = castContext
                            .getSessionManager()
                            .getCurrentCastSession()
                            .getRemoteMediaClient()
                            .getMediaInfo()
                            .getCustomData();

                    new MetaParser(customData.getString("meta"));
                    Intent i = new Intent(appContext, CustomExpandedControlsActivity.class);
                    appContext.startActivity(i);
                } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Leaves the text unchanged when there is no session or device; the label and friendly name
     * are joined with nothing between, so any spacing must come from the localized label.
     */
    private void setDeviceInfo(@Nullable CastSession castSession) {
        CastDevice castDevice = castSession != null ? castSession.getCastDevice() : null;
        if (castDevice != null) {
            String nowPlayingOnLabel = PlayerUtils.INSTANCE.getLocalizedString(appContext,
                    "NOW_PLAYING_ON", R.string.vdo_now_playing_on);
            deviceInfoView.setText(String.format("%s%s", nowPlayingOnLabel, castDevice.getFriendlyName()));
        }
    }

    /**
     * With no session, or one that is not connected, the tap is ignored.
     */
    private void requestPlay() {
        if (castContext.getSessionManager().getCurrentCastSession() != null &&
                castContext.getSessionManager().getCurrentCastSession().isConnected()) {
            playerListener.onPlayRequested();
        }
    }

    private void endSession() {
        // Passing true also stops the receiver application rather than only disconnecting this
        // sender.
        castContext.getSessionManager().endCurrentSession(true);
    }

    public void setCastContext(CastContext castContext) {
        this.castContext = castContext;
    }

    private void removeTitleObserver() {
        if (observedTitle != null && titleObserver != null) {
            observedTitle.removeObserver(titleObserver);
        }
        observedTitle = null;
        titleObserver = null;
    }

    // notified when the user asks to play on the connected cast device
    public void setCastVideoPlayerListener(CastStateListener2 playerListener) {
        this.playerListener = playerListener;
    }

    // updates the casting layout, title and device info for the current cast session
    public void update(boolean isCasting,
            String playbackInfo,
            final MutableLiveData<String> title) {
        // show or hide casting layout based on the flag sent
        containerAll.setVisibility(isCasting ? View.VISIBLE : View.GONE);

        // Media already loaded on the receiver decides the screen and the title LiveData is
        // ignored; a session without a media client or media info, or no session at all, falls
        // through to the observer path.
        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        if (castSession != null) {
            try {
                if (castSession.getRemoteMediaClient() != null &&
                        castSession.getRemoteMediaClient().getMediaInfo() != null) {
                    JSONObject customData = castSession
                            .getRemoteMediaClient()
                            .getMediaInfo()
                            .getCustomData();

                    // Without custom data both strings are null, so the comparison below is false:
                    // the title hides and the play button shows.
                    String loadedMediaPlaybackInfo = customData != null ? customData.optString("playbackInfo") : null;
                    String metaString = customData != null ? customData.optString("meta") : null;
                    MetaParser metaParser = new MetaParser(metaString);

                    titleView.setText(metaParser.getTitle());

                    // Example: the caller passes "abc" and the receiver holds "abc", so the title
                    // shows and the play button hides; if the receiver holds "xyz", the title
                    // hides and the play button shows. A null playbackInfo throws into the catch
                    // below.
                    final boolean isSameVideo = playbackInfo.equals(loadedMediaPlaybackInfo);

                    // show the title only if the loaded media is the same video
                    titleView.setVisibility(isSameVideo ? View.VISIBLE : View.GONE);
                    playOnCast.setVisibility(isSameVideo ? View.GONE : View.VISIBLE);
                    setDeviceInfo(castContext.getSessionManager().getCurrentCastSession());
                    // Any earlier title observer is removed and returning here skips registering
                    // a new one, so the cast media's title is not overwritten.
                    removeTitleObserver();
                    return;
                }
            } catch (Exception ex) {
                VdoUtils.logError("CastConnectView", Log.getStackTraceString(ex));
                return;
            }
        }

        // A null title leaves the views as they are and keeps any earlier observer attached.
        if (title == null) {
            return;
        }

        try {
            // The observer is not tied to a lifecycle and gets the current value at once if one is
            // set. Each update() call replaces the previous observer. observeForever off the main
            // thread throws IllegalStateException, which is caught below.
            removeTitleObserver();
            titleObserver = s -> {
                titleView.setText(s);
                titleView.setVisibility(View.VISIBLE);
                playOnCast.setVisibility(View.GONE);

                // Uses the session read at the start of this update() call; if that was null the
                // device text stays unchanged.
                setDeviceInfo(castSession);
            };
            observedTitle = title;
            title.observeForever(titleObserver);
        } catch (Exception ex) {
            VdoUtils.logError("CastConnectView", Log.getStackTraceString(ex));
        }
    }

    public interface CastStateListener2 {
        /**
         * Called when the user requests playback on the connected cast device.
         */
        void onPlayRequested();
    }
}
