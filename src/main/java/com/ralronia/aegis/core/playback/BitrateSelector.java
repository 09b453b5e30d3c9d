/*
 * Tracks a single downgrade after a video renderer failure, and decides whether a failed start on
 * L1 security should retry at L3. setBitrates loads the known bitrates and shouldDowngrade records
 * the failing bitrate. getCeilingIndex and isSelected then expose that recorded value until reset
 * clears it.
 */
package com.ralronia.aegis.core.playback;

import android.media.MediaCodec;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;

import com.ralronia.aegis.core.config.PlayerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class BitrateSelector {

    enum SwitchAction {
        FALLBACK_TO_L3,
        CHANGE_QUALITY
    }

    private final List<Integer> bitrates = new ArrayList<>();
    private int selectedBitrate = -1;
    private int failureCount = 0;

    /**
     * FALLBACK_TO_L3 is returned only for a session on L1 that is not already aimed at L3, is
     * still at position 0 and has not yet switched. Any other mix, such as position 5000 on L1,
     * gets CHANGE_QUALITY.
     */
    static SwitchAction chooseAction(PlayerUtils.SecurityLevel current, PlayerUtils.SecurityLevel target, long playbackPosition, boolean alreadySwitchedInit) {
        if (current == PlayerUtils.SecurityLevel.L1 && target != PlayerUtils.SecurityLevel.L3 && playbackPosition == 0L && !alreadySwitchedInit) {
            return SwitchAction.FALLBACK_TO_L3;
        }
        return SwitchAction.CHANGE_QUALITY;
    }

    void reset() {
        selectedBitrate = -1;
        failureCount = 0;
        bitrates.clear();
    }

    void setBitrates(List<Integer> values) {
        bitrates.clear();
        bitrates.addAll(values);
        // Ascending order makes index 0 the lowest bitrate, which the lower-bitrate check in
        // shouldDowngrade relies on.
        Collections.sort(bitrates);
    }

    int getCeilingIndex() {
        // Until a failure is recorded this is Integer.MAX_VALUE; after a failure at 3000000 it is
        // 2999999.
        return selectedBitrate == -1 ? Integer.MAX_VALUE : selectedBitrate - 1;
    }

    boolean isSelected(int index) {
        return selectedBitrate != -1 && index == selectedBitrate;
    }

    int getFailureCount() {
        return failureCount;
    }

    int getRetryLimit() {
        return 1;
    }

    boolean shouldDowngrade(PlaybackException exception) {
        if (!(exception instanceof ExoPlaybackException)) {
            return false;
        }
        ExoPlaybackException playbackException = (ExoPlaybackException) exception;
        if (playbackException.type != ExoPlaybackException.TYPE_RENDERER) {
            return false;
        }

        Format format = playbackException.rendererFormat;
        if (format == null || !MimeTypes.isVideo(format.sampleMimeType) || format.bitrate == Format.NO_VALUE) {
            return false;
        }

        Exception rendererError = playbackException.getRendererException();
        if (rendererError instanceof DrmSession.DrmSessionException || rendererError instanceof MediaCodec.CryptoException) {
            return false;
        }

        // Only the first qualifying failure leads to a downgrade, because failureCount stays at 1
        // until reset.
        if (failureCount >= 1) {
            return false;
        }

        int failedBitrate = format.bitrate;

        // With bitrates 800000, 1500000 and 3000000, a failure at 3000000 passes because 800000 is
        // lower. An empty list, or a lowest value of 3000000 or more, returns false.
        if (bitrates.isEmpty() || bitrates.get(0) >= failedBitrate) {
            return false;
        }

        failureCount++;
        selectedBitrate = failedBitrate;
        return true;
    }
}
