package com.ralronia.aegis.core.database;

import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

import java.util.List;

/**
 * Download options with the values DownloadTracker stores in a download's spec and the assets it
 * fetches beside the stream. The spec fields go, in order, to DownloadSpec.Builder's meta,
 * manifest, license, fallback license, license token params and language entries.
 */
public class DownloadOptionsInternal extends DownloadOptions {

    /** Poster image URL, or null */
    public final String posterUrl;

    /** Scrub preview URL, or null */
    public final String scrubUrl;

    /** Captions to fetch with the download */
    public final List<Caption> captions;

    /** The video's meta (dss.meta) */
    public final String otp;

    /** Manifest URL (dss.manf) */
    public final String playbackInfo;

    /** License URL (dss.lic) */
    public final String expiry;

    /** Fallback license servers (dss.fbservers) */
    public final String licenseRules;

    /** License request token params (dss.lictokenparams) */
    public final String drmInfo;

    /** Language code (dss.language) */
    public final String extraInfo;

    protected DownloadOptionsInternal(String mediaId, MediaInfo mediaInfo, Track[] availableTracks,
                                      String manifest, String licenseUrl, String streamUrl,
                                      String posterUrl, String scrubUrl, List<Caption> captions,
                                      String otp, String playbackInfo, String expiry,
                                      String licenseRules, String drmInfo, String extraInfo) {
        super(mediaId, mediaInfo, availableTracks, manifest, licenseUrl, streamUrl);
        this.posterUrl = posterUrl;
        this.scrubUrl = scrubUrl;
        this.captions = captions;
        this.otp = otp;
        this.playbackInfo = playbackInfo;
        this.expiry = expiry;
        this.licenseRules = licenseRules;
        this.drmInfo = drmInfo;
        this.extraInfo = extraInfo;
    }
}
