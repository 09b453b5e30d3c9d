package com.ralronia.aegis.offline;

/**
 * The tracks picked for download out of a {@link DownloadOptions}.
 */
public final class DownloadSelections {

    /** The options the selection was made from */
    public final DownloadOptions downloadOptions;

    /** Indexes into {@link DownloadOptions#availableTracks} */
    public final int[] selectedTrackIndices;

    public DownloadSelections(DownloadOptions downloadOptions, int[] selectedTrackIndices) {
        this.downloadOptions = downloadOptions;
        this.selectedTrackIndices = selectedTrackIndices;
    }
}
