/*
 * Adds the theme to the fifteen values of DownloadOptionsInternal, passing those on unchanged.
 */
package com.ralronia.aegis.core.database;

import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

import java.util.List;

/**
 * Download options with the theme (custom player id) that download sessions report.
 */
public class DownloadOptionsData extends DownloadOptionsInternal {

    /** Custom player id, or null */
    public final String theme;

    protected DownloadOptionsData(String mediaId, MediaInfo mediaInfo, Track[] availableTracks,
                                  String manifest, String licenseUrl, String streamUrl,
                                  String posterUrl, String scrubUrl, List<Caption> captions,
                                  String otp, String playbackInfo, String expiry,
                                  String licenseRules, String drmInfo, String extraInfo,
                                  String theme) {
        // The inherited values are forwarded in the parameter order, and theme, the last
        // parameter, is the only one stored here.
        super(mediaId, mediaInfo, availableTracks, manifest, licenseUrl, streamUrl, posterUrl,
                scrubUrl, captions, otp, playbackInfo, expiry, licenseRules, drmInfo, extraInfo);
        this.theme = theme;
    }
}
