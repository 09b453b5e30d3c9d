package com.ralronia.aegis.core.database;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

/**
 * Download options with what the download manager needs to enqueue a DRM download: the meta the
 * local MPD is saved from, the Widevine license URL and the stream's manifest URL.
 */
public class DownloadOptions extends com.ralronia.aegis.offline.DownloadOptions {

    /** The video's meta, from which MpdXmlConverter saves a local MPD */
    public final String manifest;

    /** Widevine license URL */
    public final String licenseUrl;

    /** Manifest URL of the stream */
    public final String streamUrl;

    protected DownloadOptions(String mediaId, MediaInfo mediaInfo, Track[] availableTracks,
                              String manifest, String licenseUrl, String streamUrl) {
        super(mediaId, mediaInfo, availableTracks);
        this.manifest = manifest;
        this.licenseUrl = licenseUrl;
        this.streamUrl = streamUrl;
    }
}
