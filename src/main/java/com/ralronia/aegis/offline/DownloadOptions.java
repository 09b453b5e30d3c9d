package com.ralronia.aegis.offline;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

/**
 * Download options of a video, as delivered to {@link OptionsDownloader.Callback}: its id, its
 * media info and the tracks that can be picked for download.
 */
public class DownloadOptions {

    /** Id of the video these options belong to */
    public final String mediaId;

    /** Title, description and duration of the video */
    public final MediaInfo mediaInfo;

    /** Tracks available for download; selections hold indexes into this array */
    public final Track[] availableTracks;

    protected DownloadOptions(String mediaId, MediaInfo mediaInfo, Track[] availableTracks) {
        this.mediaId = mediaId;
        this.mediaInfo = mediaInfo;
        this.availableTracks = availableTracks;
    }
}
