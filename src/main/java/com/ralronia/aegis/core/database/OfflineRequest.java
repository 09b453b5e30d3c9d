/*
 * Carries everything needed to fetch or release an offline license and to describe a download:
 * ids, manifest and license URLs, token or OTP credentials, track selection and display data. The
 * downloader reads manifestUrl, licenseUrl, deviceModel, tokenPayload, otp, playbackInfo,
 * selectedTracks, userAgent and persistentLicense. equals and hashCode compare the same field set,
 * so instances work as value keys.
 */
package com.ralronia.aegis.core.database;

import com.ralronia.aegis.media.MediaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public final class OfflineRequest {

    /**
     * Must not be null, because equals and hashCode call its methods directly. The same applies to
     * contentId.
     */
    public final String videoId;
    public final String contentId;
    public final String deviceModel;
    public final String manifestUrl;
    public final String licenseUrl;
    /**
     * A raw list passed straight through to LicenseSession and DrmLicenseCallback. It takes no
     * part in equals or hashCode.
     */
    public final ArrayList selectedTracks;
    public final String tokenPayload;
    public final String customData;
    public final String deviceId;
    public final String requestId;
    public final String subtitleLanguage;
    public final String mediaTitle;
    public final com.ralronia.aegis.media.MediaInfo mediaInfo;
    /**
     * Compared and hashed by content, not by reference.
     */
    public final int[] bitrates;
    public final String otp;
    /**
     * This field and the two after it are mutable. Changing them while an instance sits in a
     * hash-based collection changes its hash and breaks lookup.
     */
    public String playbackInfo;
    public String userAgent;
    public boolean persistentLicense;

    /**
     * Stores every argument by reference, so the list and array are shared with the caller rather
     * than copied.
     */
    public OfflineRequest(String videoId, String contentId, String deviceModel, String manifestUrl, String licenseUrl, ArrayList selectedTracks, String tokenPayload, String customData, String deviceId, String requestId, String subtitleLanguage, String mediaTitle, MediaInfo mediaInfo, int[] bitrates, String otp, String playbackInfo, String userAgent, boolean persistentLicense) {
        this.videoId = videoId;
        this.contentId = contentId;
        this.deviceModel = deviceModel;
        this.manifestUrl = manifestUrl;
        this.licenseUrl = licenseUrl;
        this.selectedTracks = selectedTracks;
        this.tokenPayload = tokenPayload;
        this.customData = customData;
        this.deviceId = deviceId;
        this.requestId = requestId;
        this.subtitleLanguage = subtitleLanguage;
        this.mediaTitle = mediaTitle;
        this.mediaInfo = mediaInfo;
        this.bitrates = bitrates;
        this.otp = otp;
        this.playbackInfo = playbackInfo;
        this.userAgent = userAgent;
        this.persistentLicense = persistentLicense;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        OfflineRequest that = (OfflineRequest) other;
        if (!this.videoId.equals(that.videoId)) return false;
        if (!this.contentId.equals(that.contentId)) return false;
        if (!Objects.equals(this.deviceModel, that.deviceModel)) return false;
        if (!Objects.equals(this.manifestUrl, that.manifestUrl)) return false;
        if (!Objects.equals(this.licenseUrl, that.licenseUrl)) return false;
        if (!Objects.equals(this.otp, that.otp)) return false;
        if (!Objects.equals(this.tokenPayload, that.tokenPayload)) return false;
        if (!Objects.equals(this.customData, that.customData)) return false;
        if (!Objects.equals(this.deviceId, that.deviceId)) return false;
        if (!Objects.equals(this.requestId, that.requestId)) return false;
        if (!Objects.equals(this.subtitleLanguage, that.subtitleLanguage)) return false;
        if (!Objects.equals(this.mediaTitle, that.mediaTitle)) return false;
        if (!Objects.equals(this.mediaInfo, that.mediaInfo)) return false;
        if (!Objects.equals(this.playbackInfo, that.playbackInfo)) return false;
        if (!Objects.equals(this.userAgent, that.userAgent)) return false;
        if (!Objects.equals(this.persistentLicense, that.persistentLicense)) return false;
        return Arrays.equals(this.bitrates, that.bitrates);
    }

    @Override
    public int hashCode() {
        int result = videoId.hashCode();
        result = 31 * result + contentId.hashCode();
        result = 31 * result + (deviceModel != null ? deviceModel.hashCode() : 0);
        result = 31 * result + (manifestUrl != null ? manifestUrl.hashCode() : 0);
        result = 31 * result + (licenseUrl != null ? licenseUrl.hashCode() : 0);
        result = 31 * result + (tokenPayload != null ? tokenPayload.hashCode() : 0);
        result = 31 * result + (customData != null ? customData.hashCode() : 0);
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (requestId != null ? requestId.hashCode() : 0);
        result = 31 * result + (subtitleLanguage != null ? subtitleLanguage.hashCode() : 0);
        result = 31 * result + (mediaTitle != null ? mediaTitle.hashCode() : 0);
        result = 31 * result + (mediaInfo != null ? mediaInfo.hashCode() : 0);
        result = 31 * result + (otp != null ? otp.hashCode() : 0);
        result = 31 * result + (playbackInfo != null ? playbackInfo.hashCode() : 0);
        result = 31 * result + (userAgent != null ? userAgent.hashCode() : 0);
        result = 31 * result + (persistentLicense ? 1 : 0);
        result = 31 * result + Arrays.hashCode(bitrates);
        return result;
    }
}
