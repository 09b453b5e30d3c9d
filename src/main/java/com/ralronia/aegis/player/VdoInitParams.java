package com.ralronia.aegis.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.work.ThreadChecker;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;

/**
 * Options for one playback session, created through the static factories or the Builder and passed
 * on as a Parcelable. Every field except configMap is final, but techOverride and configMap are
 * mutable objects that may be shared with the Builder that produced them.
 */
@SuppressWarnings({"unused"})
public final class VdoInitParams implements Parcelable {

    // The main constructor copies this value into otp as well, so the two match on every
    // non-Parcel path.
    public final String token;

    /**
     * Alias for {@link #token}.
     */
    public final String otp;

    /**
     * Playback info for online playback.
     */
    public final String playbackInfo;

    /**
     * Preferred captions language code.
     */
    public final String preferredCaptionsLanguage;

    /**
     * Flag indicating that offline playback is intended.
     */
    public final boolean offlinePlayback;

    /**
     * Media id for offline playback.
     */
    public final String mediaId;

    /**
     * Start time for clipping, in ms.
     */
    public final long startTimeMs;

    /**
     * End time for clipping, in ms.
     */
    public final long endTimeMs;

    /**
     * Flag indicating if clipping is to be enabled.
     */
    public final boolean clipped;

    // ARGB colour for the clip markers on the progress bar. The factories and the Builder default
    // it to -1, which is 0xFFFFFFFF as an ARGB int.
    @ColorInt
    public final int markerColor;

    /**
     * Time to resume playback from, in ms.
     */
    public final int resumeTimeMs;

    /**
     * Flag indicating if playback starts automatically.
     */
    public final boolean autoplay;

    /**
     * Flag indicating if the player is to be configured to select the lowest video quality.
     */
    // player to be configured to select lowest bitrate
    public final boolean forceLowestBitrate;

    /**
     * Flag indicating if the player is to be configured for maximum possible video bitrate.
     */
    public final boolean forceHighestSupportedBitrate;

    /**
     * Maximum video bitrate, in kbps.
     */
    public final int maxVideoBitrateKbps;

    /**
     * Playback tech override values.
     */
    public final String[] techOverride;

    /**
     * Flag indicating if analytics for this session are to be disabled.
     */
    public final boolean disableAnalytics;

    /**
     * Flag indicating if the ADB debugging is to be allowed for this session.
     */
    public final boolean allowAdbDebugging;

    /**
     * Flag indicating if automatic resume of the playback position is enabled for this session.
     */
    public final boolean isAutoResumeEnabled;

    /**
     * Config map for player
     */
    public HashMap<String, Object> configMap;

    /**
     * Custom player id
     */
    public final String customPlayerId;

    /**
     * Metadata for media
     */
    public final VdoMediaMetadata vdoMediaMetadata;

    /**
     * Flag to disable Media3 version compatibility check
     */
    public final boolean skipMedia3VersionCheck;

    /**
     * Language code for the player
     */
    public final String languageCode;

    /**
     * Media Url for playback
     */
    public final String mediaUrl;

    /**
     * License Url for playback
     */
    public final String licenseUrl;

    /**
     * Creates {@link VdoInitParams} instance with given OTP and playbackInfo strings.
     */
    @Deprecated
    public static VdoInitParams createParamsWithOtp(String otp, String playbackInfo) {
        // Arguments are positional and follow the constructor's order, where resumeTimeMs comes
        // before clipped. This factory passes resumeTimeMs 0, while the other factories and the
        // Builder use Integer.MIN_VALUE.
        return new VdoInitParams(otp, playbackInfo, null, false, null, 0, 2147483647L, 0, true, -1, true, false, false, Integer.MAX_VALUE,
                new String[0], false, true, false, null, new HashMap<>(), null, false, null, null, null);
    }

    /**
     * Creates {@link VdoInitParams} instance with the given token and VideoId strings.
     * <p>The given videoId string is encoded into the playback info.</p>
     *
     * @throws IllegalArgumentException if token or videoId is not in the required format
     */
    public static VdoInitParams createParamsWithToken(String token, String videoId) throws IllegalArgumentException {
        String playbackInfo;
        // Any failure in this block, including the token check just below, is rethrown as one
        // IllegalArgumentException carrying the videoId message.
        try {
            if (!VdoUtils.isJwtToken(token)) {
                throw new IllegalArgumentException("token is not in required format");
            }
            playbackInfo = VdoUtils.encodeVideoIdToken(videoId);
        } catch (Exception e) {
            throw new IllegalArgumentException("videoId is not in required format");
        }
        return new VdoInitParams(token, playbackInfo, null, false, null, 0, 2147483647L, Integer.MIN_VALUE, true, -1,
                true, false, false, Integer.MAX_VALUE, new String[0], false, true, false, null, new HashMap<>(), null, false, null, null, null);
    }

    /**
     * Create {@link VdoInitParams} instance for offline playback of a downloaded media.
     */
    public static VdoInitParams createParamsForOffline(String mediaId, boolean autoResumePosition) {
        // Token and playbackInfo stay null, so only mediaId identifies the media.
        // autoResumePosition becomes isAutoResumeEnabled.
        return new VdoInitParams(null, null, null, true, mediaId, 0, 2147483647L, Integer.MIN_VALUE, true, -1, true, false,
                false, Integer.MAX_VALUE, new String[0], false, true, autoResumePosition, null, new HashMap<>(), null, false, null, null, null);
    }

    // Same as the two-argument form with auto resume off.
    public static VdoInitParams createParamsForOffline(String mediaId) {
        return createParamsForOffline(mediaId, false);
    }

    // Shared by the factories and build(). The clip range is the only value validated: start >= 0,
    // end > 0 and start < end, whatever clipped says. The defaults 0 and 2147483647 pass.
    // setClips(5000, 5000) makes build() throw.
    private VdoInitParams(String token, String playbackInfo, String preferredCaptionsLanguage, boolean offlinePlayback, String mediaId,
                          long startTimeMs, long endTimeMs, int resumeTimeMs, boolean clipped, int markerColor, boolean autoplay,
                          boolean forceLowestBitrate, boolean forceHighestSupportedBitrate, int maxVideoBitrateKbps, String[] techOverride,
                          boolean disableAnalytics, boolean allowAdbDebugging, boolean isAutoResumeEnabled, String customPlayerId,
                          HashMap configMap, VdoMediaMetadata vdoMediaMetadata, boolean skipMedia3VersionCheck, String languageCode,
                          String mediaUrl, String licenseUrl) {
        if (startTimeMs < 0 || endTimeMs <= 0 || startTimeMs >= endTimeMs) {
            throw new IllegalArgumentException("Invalid clipping data");
        }
        this.token = token;
        // otp has no parameter of its own and always mirrors token here.
        this.otp = token;
        this.playbackInfo = playbackInfo;
        this.preferredCaptionsLanguage = preferredCaptionsLanguage;
        this.offlinePlayback = offlinePlayback;
        this.mediaId = mediaId;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.clipped = clipped;
        this.markerColor = markerColor;
        this.resumeTimeMs = resumeTimeMs;
        this.autoplay = autoplay;
        this.forceLowestBitrate = forceLowestBitrate;
        this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
        this.maxVideoBitrateKbps = maxVideoBitrateKbps;
        // Stored by reference, so the array the caller passed is the one these params hold.
        this.techOverride = techOverride;
        this.disableAnalytics = disableAnalytics;
        this.allowAdbDebugging = allowAdbDebugging;
        this.isAutoResumeEnabled = isAutoResumeEnabled;
        this.customPlayerId = customPlayerId;
        // Stored by reference; the Builder's map becomes this object's map without a copy.
        this.configMap = configMap;
        this.vdoMediaMetadata = vdoMediaMetadata;
        this.skipMedia3VersionCheck = skipMedia3VersionCheck;
        this.languageCode = languageCode;
        this.mediaUrl = mediaUrl;
        this.licenseUrl = licenseUrl;
    }

    // Reads fields in exactly the order writeToParcel writes them, so the two methods must change
    // together. The clip range check is not repeated here, and otp is read as its own value rather
    // than taken from token.
    private VdoInitParams(Parcel parcel) {
        this.token = parcel.readString();
        this.otp = parcel.readString();
        this.playbackInfo = parcel.readString();
        this.preferredCaptionsLanguage = parcel.readString();
        this.offlinePlayback = parcel.readInt() != 0;
        this.mediaId = parcel.readString();
        this.startTimeMs = parcel.readLong();
        this.endTimeMs = parcel.readLong();
        this.clipped = parcel.readInt() != 0;
        this.markerColor = parcel.readInt();
        this.resumeTimeMs = parcel.readInt();
        this.autoplay = parcel.readInt() != 0;
        this.forceLowestBitrate = parcel.readInt() != 0;
        this.forceHighestSupportedBitrate = parcel.readInt() != 0;
        this.maxVideoBitrateKbps = parcel.readInt();
        String[] techOverride = parcel.createStringArray();
        // A null array becomes an empty one, so Builder(VdoInitParams) can pass it to
        // Arrays.copyOf without a null check.
        this.techOverride = techOverride != null ? techOverride : new String[0];
        this.disableAnalytics = parcel.readInt() != 0;
        this.allowAdbDebugging = parcel.readInt() != 0;
        this.isAutoResumeEnabled = parcel.readInt() != 0;
        this.customPlayerId = parcel.readString();
        // Unchecked cast of whatever map writeToParcel serialized.
        this.configMap = (HashMap) parcel.readSerializable();
        this.vdoMediaMetadata = parcel.readParcelable(VdoMediaMetadata.class.getClassLoader());
        this.skipMedia3VersionCheck = parcel.readInt() != 0;
        this.languageCode = parcel.readString();
        this.mediaUrl = parcel.readString();
        this.licenseUrl = parcel.readString();
    }

    // Compares every field, techOverride by content. configMap is dereferenced without a null
    // check; every constructor path shown supplies a non-null map.
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || VdoInitParams.class != obj.getClass()) {
            return false;
        }

        final VdoInitParams other = (VdoInitParams) obj;
        return this.offlinePlayback == other.offlinePlayback &&
                VdoUtils.areEqual(this.token, other.token) &&
                VdoUtils.areEqual(this.otp, other.otp) &&
                VdoUtils.areEqual(this.playbackInfo, other.playbackInfo) &&
                VdoUtils.areEqual(this.preferredCaptionsLanguage, other.preferredCaptionsLanguage) &&
                VdoUtils.areEqual(this.mediaId, other.mediaId) &&
                this.startTimeMs == other.startTimeMs &&
                this.endTimeMs == other.endTimeMs &&
                this.clipped == other.clipped &&
                this.markerColor == other.markerColor &&
                this.resumeTimeMs == other.resumeTimeMs &&
                this.autoplay == other.autoplay &&
                this.forceLowestBitrate == other.forceLowestBitrate &&
                this.forceHighestSupportedBitrate == other.forceHighestSupportedBitrate &&
                this.maxVideoBitrateKbps == other.maxVideoBitrateKbps &&
                Arrays.equals(this.techOverride, other.techOverride) &&
                this.disableAnalytics == other.disableAnalytics &&
                this.allowAdbDebugging == other.allowAdbDebugging &&
                this.isAutoResumeEnabled == other.isAutoResumeEnabled &&
                this.configMap.equals(other.configMap) &&
                VdoUtils.areEqual(this.customPlayerId, other.customPlayerId) &&
                VdoUtils.areEqual(this.vdoMediaMetadata, other.vdoMediaMetadata) &&
                this.skipMedia3VersionCheck == other.skipMedia3VersionCheck &&
                VdoUtils.areEqual(this.languageCode, other.languageCode) &&
                VdoUtils.areEqual(this.mediaUrl, other.mediaUrl) &&
                VdoUtils.areEqual(this.licenseUrl, other.licenseUrl);
    }

    // vdoMediaMetadata is left out. Every field hashed here is also compared in equals, so equal
    // params still get equal hashes. techOverride is folded in separately because Objects.hash
    // would hash the array by identity, not content.
    @Override
    public int hashCode() {
        int result = Objects.hash(
                token,
                otp,
                playbackInfo,
                preferredCaptionsLanguage,
                offlinePlayback,
                mediaId,
                startTimeMs,
                endTimeMs,
                resumeTimeMs,
                clipped,
                markerColor,
                autoplay,
                forceLowestBitrate,
                forceHighestSupportedBitrate,
                maxVideoBitrateKbps,
                disableAnalytics,
                allowAdbDebugging,
                isAutoResumeEnabled,
                configMap,
                customPlayerId,
                skipMedia3VersionCheck,
                languageCode,
                mediaUrl,
                licenseUrl);
        result = 31 * result + Arrays.hashCode(techOverride);
        return result;
    }

    // Rebuilds instances from a Parcel through the private Parcel constructor.
    public static final Creator<VdoInitParams> CREATOR =
            new Creator<VdoInitParams>() {
                @Override
                public VdoInitParams createFromParcel(Parcel in) {
                    return new VdoInitParams(in);
                }

                @Override
                public VdoInitParams[] newArray(int size) {
                    return new VdoInitParams[size];
                }
            };

    @Override
    public int describeContents() {
        // Nothing written holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the Parcel layout the Parcel constructor reads back. Booleans are
        // written as 1/0 ints. configMap goes through Java serialization, so every key and value
        // in it must be Serializable or the write fails.
        dest.writeString(token);
        dest.writeString(otp);
        dest.writeString(playbackInfo);
        dest.writeString(preferredCaptionsLanguage);
        dest.writeInt(offlinePlayback ? 1 : 0);
        dest.writeString(mediaId);
        dest.writeLong(startTimeMs);
        dest.writeLong(endTimeMs);
        dest.writeInt(clipped ? 1 : 0);
        dest.writeInt(markerColor);
        dest.writeInt(resumeTimeMs);
        dest.writeInt(autoplay ? 1 : 0);
        dest.writeInt(forceLowestBitrate ? 1 : 0);
        dest.writeInt(forceHighestSupportedBitrate ? 1 : 0);
        dest.writeInt(maxVideoBitrateKbps);
        dest.writeStringArray(techOverride);
        dest.writeInt(disableAnalytics ? 1 : 0);
        dest.writeInt(allowAdbDebugging ? 1 : 0);
        dest.writeInt(isAutoResumeEnabled ? 1 : 0);
        dest.writeString(customPlayerId);
        dest.writeSerializable(configMap);
        dest.writeParcelable(vdoMediaMetadata, flags);
        dest.writeInt(skipMedia3VersionCheck ? 1 : 0);
        dest.writeString(languageCode);
        dest.writeString(mediaUrl);
        dest.writeString(licenseUrl);
    }


    /**
     * Returns a {@link Builder} initialised with the values of these params.
     */
    public Builder getBuilder() {
        // techOverride is copied for the new Builder. configMap and vdoMediaMetadata are shared
        // with these params.
        return new Builder(this);
    }

    /**
     * Builder for {@link com.ralronia.aegis.player.VdoInitParams}
     *
     * <p>Example usage:
     * <pre>
     * {@code
     * VdoInitParams params = new VdoInitParams.Builder()
     *  .setVideoId(videoId)
     *  .setOtp(otp)
     *  .setCustomPlayer(playerId)
     *  .build();
     * }
     * </pre>
     */
    public static class Builder {
        /**
         * Defaults below match the static factories, except that createParamsWithOtp uses a
         * resumeTimeMs of 0.
         */
        private String token;

        /**
         * Alias for {@link #token}.
         */
        private String otp;

        /**
         * Playback info for online playback.
         */
        private String playbackInfo;

        /**
         * Preferred captions language code.
         */
        private String preferredCaptionsLanguage;

        /**
         * Flag indicating that offline playback is intended.
         */
        private boolean offlinePlayback;

        /**
         * Media id for offline playback.
         */
        private String mediaId;

        /**
         * Start time for clipping, in ms.
         */
        private long startTimeMs = 0;

        /**
         * End time for clipping, in ms.
         */
        private long endTimeMs = 2147483647L;

        /**
         * Flag indicating if clipping is to be enabled.
         */
        private boolean clipped = true;

        /**
         * -1 is 0xFFFFFFFF as an ARGB int, the same default the factories pass.
         */
        @ColorInt
        private int markerColor = -1;

        /**
         * Time to resume playback from, in ms.
         */
        private int resumeTimeMs = Integer.MIN_VALUE;

        /**
         * Flag indicating if playback starts automatically.
         */
        private boolean autoplay = true;

        /**
         * Flag indicating if the player is to be configured to select the lowest video quality.
         */
        // player to be configured to select lowest bitrate
        private boolean forceLowestBitrate;

        /**
         * Flag indicating if the player is to be configured for maximum possible video bitrate.
         */
        private boolean forceHighestSupportedBitrate;

        /**
         * Maximum video bitrate, in kbps.
         */
        private int maxVideoBitrateKbps = Integer.MAX_VALUE;

        /**
         * Playback tech override values.
         */
        private String[] techOverride = new String[]{};

        /**
         * Flag indicating if analytics for this session are to be disabled.
         */
        private boolean disableAnalytics;

        /**
         * Flag indicating if the ADB debugging is to be allowed for this session.
         */
        private boolean allowAdbDebugging = true;

        /**
         * Flag indicating if automatic resume of the playback position is enabled for this session.
         */
        private boolean isAutoResumeEnabled = false;

        /**
         * Config map for player
         */
        private HashMap configMap = new HashMap();

        /**
         * Custom player id
         */
        private String customPlayerId;

        /**
         * Metadata for media
         */
        private VdoMediaMetadata vdoMediaMetadata;

        /**
         * Every setter except setVdoMediaMetadata, and build() too, calls check() on this before
         * changing any state.
         */
        private final ThreadChecker callback = ThreadChecker.getInstance(null);

        /**
         * Flag to disable Media3 version compatibility check
         */
        private boolean skipMedia3VersionCheck = false;

        /**
         * Language code for the player
         */
        private String languageCode;

        /**
         * Media Url for playback
         */
        private String mediaUrl;

        /**
         * License Url for playback
         */
        private String licenseUrl;

        /**
         * Starts from the field defaults, with no token, playbackInfo or mediaId set.
         */
        public Builder() {
        }

        /**
         * Backs getBuilder(). techOverride is copied, but configMap and vdoMediaMetadata are
         * shared, so changing their contents through this Builder also changes the original
         * params.
         */
        private Builder(VdoInitParams initValues) {
            this.token = initValues.token;
            // Copied for completeness only: build() passes just token, and the constructor sets
            // otp from it.
            this.otp = initValues.otp;
            this.playbackInfo = initValues.playbackInfo;
            this.preferredCaptionsLanguage = initValues.preferredCaptionsLanguage;
            this.offlinePlayback = initValues.offlinePlayback;
            this.mediaId = initValues.mediaId;
            this.startTimeMs = initValues.startTimeMs;
            this.endTimeMs = initValues.endTimeMs;
            this.clipped = initValues.clipped;
            this.markerColor = initValues.markerColor;
            this.resumeTimeMs = initValues.resumeTimeMs;
            this.autoplay = initValues.autoplay;
            this.forceLowestBitrate = initValues.forceLowestBitrate;
            this.forceHighestSupportedBitrate = initValues.forceHighestSupportedBitrate;
            this.maxVideoBitrateKbps = initValues.maxVideoBitrateKbps;
            this.techOverride = Arrays.copyOf(initValues.techOverride, initValues.techOverride.length);
            this.disableAnalytics = initValues.disableAnalytics;
            this.allowAdbDebugging = initValues.allowAdbDebugging;
            this.isAutoResumeEnabled = initValues.isAutoResumeEnabled;
            this.configMap = initValues.configMap;
            this.customPlayerId = initValues.customPlayerId;
            this.vdoMediaMetadata = initValues.vdoMediaMetadata;
            this.skipMedia3VersionCheck = initValues.skipMedia3VersionCheck;
            this.languageCode = initValues.languageCode;
            this.mediaUrl = initValues.mediaUrl;
            this.licenseUrl = initValues.licenseUrl;
        }

        /**
         * Sets video authorization token
         *
         * <p>This library does not make a network request to verify the token.
         *
         * @param token video authorization token
         */
        public Builder setToken(String token) {
            if (callback != null) {
                callback.recordCaller();
            }
            // Keeps token and otp equal and switches back to online playback. A mediaId from
            // earlier offline setup is left in place.
            this.token = token;
            this.otp = token;
            this.offlinePlayback = false;
            return this;
        }

        /**
         * Sets one-time-password. Alias for {@link #setToken(String)}
         *
         * @deprecated Pass OTP via {@link #setToken(String)} instead.
         */
        @Deprecated
        public Builder setOtp(String otp) {
            if (callback != null) {
                callback.recordCaller();
            }
            // Same effect as setToken: both fields get the same value and offline playback is
            // turned off.
            this.otp = otp;
            this.token = otp;
            this.offlinePlayback = false;
            return this;
        }

        /**
         * Sets playbackInfo
         */
        @Deprecated
        public Builder setPlaybackInfo(String playbackInfo) {
            if (callback != null) {
                callback.recordCaller();
            }
            // playbackInfo and offlinePlayback are assigned before decoding, so they remain
            // changed if decoding throws.
            this.playbackInfo = playbackInfo;
            this.offlinePlayback = false;
            try {
                this.mediaId = VdoUtils.decodeVideoId(playbackInfo);
            } catch (UnsupportedEncodingException | JSONException e) {
                VdoUtils.logError("VdoInitParams", Log.getStackTraceString(e));
                throw new IllegalArgumentException("Invalid playback info");
            }
            return this;
        }

        /**
         * Sets videoId.
         */
        public Builder setVideoId(String videoId) {
            if (callback != null) {
                callback.recordCaller();
            }
            // An encoding failure throws IllegalArgumentException: playbackInfo and offlinePlayback
            // keep their previous values. Unlike setPlaybackInfo, this never
            // sets mediaId.
            try {
                this.playbackInfo = VdoUtils.encodeVideoIdToken(videoId);
                this.offlinePlayback = false;
            } catch (Exception e) {
                VdoUtils.logError("VdoInitParams", Log.getStackTraceString(e));
                throw new IllegalArgumentException("videoId is not in required format");
            }
            return this;
        }

        /**
         * Update config map
         */
        public Builder updateConfig(HashMap<String, Object> configMap) {
            if (callback != null) {
                callback.recordCaller();
            }
            // A null map leaves the current one in place. A non-null map replaces it by reference;
            // entries are not merged.
            if (configMap != null)
                this.configMap = configMap;
            return this;
        }

        /**
         * Sets custom playerId.
         *
         * @deprecated This is renamed to {@link #setCustomPlayer(String)}
         */
        @Deprecated
        public Builder setPlayerConfig(String customPlayerId) {
            if (callback != null) {
                callback.recordCaller();
            }
            this.customPlayerId = customPlayerId;
            return this;
        }

        /**
         * Sets custom playerId.
         */
        public Builder setCustomPlayer(String customPlayerId) {
            if (callback != null) {
                callback.recordCaller();
            }
            this.customPlayerId = customPlayerId;
            return this;
        }

        /**
         * Sets media id for offline playback.
         *
         * @param mediaId media id string for the offline media to play.
         */
        public Builder setOfflinePlayback(String mediaId) {
            if (callback != null) {
                callback.recordCaller();
            }
            // Clears token, otp and playbackInfo, so build() yields params that identify the media
            // only by mediaId. A later setToken, setOtp, setPlaybackInfo or setVideoId turns
            // online playback back on.
            this.mediaId = mediaId;
            this.offlinePlayback = true;
            this.token = null;
            this.otp = null;
            this.playbackInfo = null;
            return this;
        }

        /**
         * Enables offline playback, computing the media id from the playback info.
         *
         * @throws IllegalArgumentException when token or videoId is not specified, or the playback info is invalid
         */
        public Builder enableOfflinePlayback() throws IllegalArgumentException {
            if (callback != null) {
                callback.recordCaller();
            }
            // offlinePlayback is set before the check, so it stays true even when this throws.
            // Call this after a token and playbackInfo are both set, for example through setToken
            // and setVideoId. Unlike setOfflinePlayback, it keeps the token and playbackInfo.
            this.offlinePlayback = true;
            if (this.token != null && this.playbackInfo != null) { // mediaId is computed from playbackInfo
                try {
                    this.mediaId = VdoUtils.decodeVideoId(playbackInfo);
                } catch (UnsupportedEncodingException | JSONException e) {
                    throw new IllegalArgumentException("Invalid playback info");
                }
            } else {
                throw new IllegalArgumentException("token/otp and videoId/playbackInfo is required to enable offline playback");
            }
            return this;
        }

        /**
         * Specify clip range and enables clipping. Same as calling {@code setClips(startTimeMs, endTimeMs, true)}
         * @param startTimeMs start time in ms
         * @param endTimeMs end time in ms
         */
        public Builder setClips(int startTimeMs, int endTimeMs) {
            if (callback != null) {
                callback.recordCaller();
            }
            // The int arguments widen to long, and the range is only validated when build() runs.
            // Example: setClips(10000, 60000) sets a range from 10 s to 60 s.
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            this.clipped = true;
            return this;
        }

        /**
         * Specify clip range and if clipping is enabled.
         * @param startTimeMs start time in ms
         * @param endTimeMs end time in ms
         * @param clipped true if the start - end range is to be enforced
         */
        public Builder setClips(int startTimeMs, int endTimeMs, boolean clipped) {
            if (callback != null) {
                callback.recordCaller();
            }
            // Passing clipped=false does not skip the range check in build(), so the range must
            // still be valid.
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            this.clipped = clipped;
            return this;
        }

        /**
         * Specify clip range, if clipping is enabled and marker color on progress bar
         * @param startTimeMs start time in ms
         * @param endTimeMs end time in ms
         * @param clipped true if the start - end range is to be enforced
         */
        public Builder setClips(int startTimeMs, int endTimeMs, boolean clipped, @ColorInt int markerColor) {
            if (callback != null) {
                callback.recordCaller();
            }
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            this.clipped = clipped;
            // Only this overload changes markerColor; the others keep the current value, -1 by
            // default.
            this.markerColor = markerColor;
            return this;
        }

        /**
         * Config builder to play any Media source
         *
         * @param mediaUrl is url of the source media that is to be played
         */
        public Builder configureMediaSource(@NonNull String mediaUrl) {
            if (callback != null) {
                callback.recordCaller();
            }
            // Uses a null licenseUrl. check() runs again inside the two-argument call.
            configureMediaSource(mediaUrl, null);
            return this;
        }

        /**
         * Config builder to play any Media source
         *
         * @param mediaUrl   is url of the source media that is to be played
         * @param licenseUrl the license acquisition URL for DRM-protected media, if applicable
         */
        public Builder configureMediaSource(@NonNull String mediaUrl, @Nullable String licenseUrl) {
            if (callback != null) {
                callback.recordCaller();
            }
            this.mediaUrl = mediaUrl;
            this.licenseUrl = licenseUrl;
            // mediaId is the MD5 hex of the URL, so the same URL always yields the same id.
            // offlinePlayback, token and otp are left untouched.
            this.mediaId = VdoUtils.md5Hex(mediaUrl);
            try {
                this.playbackInfo = VdoUtils.encodeVideoIdToken(mediaId);
            } catch (UnsupportedEncodingException | JSONException e) {
                // playback info stays unset when encoding fails
            }
            return this;
        }

        /**
         * Specify media time, in ms, to start from.
         */
        public Builder setResumeTime(int resumeTimeMs) {
            if (callback != null) {
                callback.recordCaller();
            }
            // Stored as given, with no range check. Integer.MIN_VALUE is the default.
            this.resumeTimeMs = resumeTimeMs;
            return this;
        }

        /**
         * Specify whether playback starts automatically.
         */
        public Builder setAutoplay(boolean autoplay) {
            if (callback != null) {
                callback.recordCaller();
            }
            this.autoplay = autoplay;
            return this;
        }

        /**
         * Specify preferred captions language
         */
        public Builder setPreferredCaptionsLanguage(String preferredCaptionsLanguage) {
            if (callback != null) {
                callback.recordCaller();
            }
            this.preferredCaptionsLanguage = preferredCaptionsLanguage;
            return this;
        }

        /**
         * Force player to select lowest bitrate.
         */
        public Builder setForceLowestBitrate(boolean forceLowestBitrate) {
            if (callback != null) {
                callback.recordCaller();
            }
            this.forceLowestBitrate = forceLowestBitrate;
            return this;
        }

        /**
         * Force player to select the highest supported bitrate.
         */
        public Builder setForceHighestSupportedBitrate(boolean forceHighestSupportedBitrate) {
            if (callback != null) {
                callback.recordCaller();
            }
            this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
            return this;
        }

        /**
         * Force player to select bitrate upto a maximum bitrate.
         */
        public Builder setMaxVideoBitrateKbps(int maxVideoBitrateKbps) {
            if (callback != null) {
                callback.recordCaller();
            }
            // Stored as given, with no range check. Integer.MAX_VALUE is the default.
            this.maxVideoBitrateKbps = maxVideoBitrateKbps;
            return this;
        }

        public Builder setTechOverride(String[] techOverride) {
            if (callback != null) {
                callback.recordCaller();
            }
            // null becomes an empty array, so the built params and Builder(VdoInitParams) always
            // have an array. A non-null array is kept by reference.
            this.techOverride = techOverride == null ? new String[]{} : techOverride;
            return this;
        }

        public Builder setDisableAnalytics(boolean disableAnalytics) {
            if (callback != null) {
                callback.recordCaller();
            }
            this.disableAnalytics = disableAnalytics;
            return this;
        }

        public Builder setAllowAdbDebugging(boolean allowAdbDebugging) {
            if (callback != null) {
                callback.recordCaller();
            }
            this.allowAdbDebugging = allowAdbDebugging;
            return this;
        }

        public Builder enableAutoResume() {
            if (callback != null) {
                callback.recordCaller();
            }
            // One-way: no Builder method turns auto resume back off.
            this.isAutoResumeEnabled = true;
            return this;
        }

        /**
         * Metadata for media from source
         */
        public Builder setVdoMediaMetadata(VdoMediaMetadata vdoMediaMetadata) {
            // Unlike every other setter, this does not call check(). The object is stored by
            // reference.
            this.vdoMediaMetadata = vdoMediaMetadata;
            return this;
        }

        /**
         * Skips the Media3 version compatibility check.
         */
        public Builder skipMedia3VersionCheck() {
            if (callback != null) {
                callback.recordCaller();
            }
            // One-way: no Builder method turns the check back on.
            this.skipMedia3VersionCheck = true;
            return this;
        }

        public Builder setPlayerLanguage(String languageCode) {
            if (callback != null) {
                callback.recordCaller();
            }
            this.languageCode = languageCode;
            return this;
        }

        public VdoInitParams build() {
            if (callback != null) {
                callback.recordCaller();
            }
            // Builder fields are passed as they are. The constructor's clip check is the only
            // validation, so a bad range surfaces here as IllegalArgumentException. techOverride
            // and configMap go over by reference: later setter calls that replace them do not
            // reach params already built, but changing their contents does.
            return new VdoInitParams(token, playbackInfo, preferredCaptionsLanguage, offlinePlayback, mediaId,
                    startTimeMs, endTimeMs, resumeTimeMs, clipped, markerColor, autoplay, forceLowestBitrate, forceHighestSupportedBitrate, maxVideoBitrateKbps, techOverride, disableAnalytics, allowAdbDebugging, isAutoResumeEnabled, customPlayerId, configMap, vdoMediaMetadata, skipMedia3VersionCheck, languageCode, mediaUrl, licenseUrl);
        }
    }
}
