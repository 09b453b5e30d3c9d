/*
 * Prepares a media item with media3's DownloadHelper and turns the tracks of its first period into
 * a TrackSet for a listener. extractTracks stores the listener and URI and starts preparation,
 * which then calls back onPrepared or onPrepareError. Both callbacks release the helper before
 * notifying the listener. Because the fields are overwritten on each call, a second call before
 * the first finishes replaces the listener the first callback will use.
 */
package com.ralronia.aegis.core.database;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.offline.DownloadHelper;

import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.media.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TrackExtractor implements DownloadHelper.Callback {

    private String mediaUri;
    private TrackExtractorListener listener;
    private Context context;

    /**
     * Initiates the extraction of track information for the given mediaUri.
     * Once extracted, it notifies the provided listener.
     *
     * @param context The context used for creating the DownloadHelper and related components.
     * @param mediaUri The URI of the media from which to extract track information.
     * @param listener The TrackExtractorListener that will receive callbacks when tracks are extracted or an error occurs.
     */
    public void extractTracks(Context context, String mediaUri, TrackExtractorListener listener) {
        this.listener = listener;
        this.mediaUri = mediaUri;
        this.context = context;
        DownloadHelper downloadHelper = DownloadHelper.forMediaItem(
                context,
                new MediaItem.Builder().setUri(mediaUri).build(),
                DownloadUtil.createRenderersFactory(context),
                DownloadUtil.getHttpDataSourceFactory(context)
        );
        downloadHelper.prepare(this);
    }

    @Override
    public void onPrepared(DownloadHelper downloadHelper, boolean tracksInfoAvailable) {
        List<Track> tracksList = new ArrayList<>();
        // Counts groups, not tracks, and advances even when every track in a group is skipped. For
        // example, with groups [unlabeled text, video], the video tracks get count 1.
        int count = 0;
        // Reads period 0 only; tracks from later periods are not listed.
        for (Tracks.Group group : downloadHelper.getTracks(0).getGroups()) {
            TrackGroup trackGroup = group.getMediaTrackGroup();
            int type = group.getType();
            String groupId = trackGroup.id;
            for (int i = 0; i < trackGroup.length; i++) {
                Format format = trackGroup.getFormat(i);
                // Unlabeled text tracks and video tracks with no positive bitrate are dropped
                // before a Track is built.
                if (type == C.TRACK_TYPE_TEXT && format.label == null) {
                    continue;
                }
                if (type == C.TRACK_TYPE_VIDEO && format.bitrate <= 0) {
                    continue;
                }
                Track track = VdoUtils.createTrack(count, groupId, i, type, format);

                // The decode check runs after the Track is created, so an undecodable video track
                // is built and then discarded. DRM presence is passed so protected formats are
                // judged accordingly.
                if (type == C.TRACK_TYPE_VIDEO &&
                        !PlayerUtils.INSTANCE.canDecodeFormat(format, format.drmInitData != null)) {
                    continue;
                }

                tracksList.add(track);
            }
            count++;
        }

        // No surviving tracks gives a new empty TrackSet, not the shared EMPTY instance.
        TrackSet trackSet = new TrackSet(tracksList.toArray(new Track[0]));
        downloadHelper.release();
        listener.onTracksExtracted(mediaUri, trackSet);
    }

    @Override
    public void onPrepareError(DownloadHelper downloadHelper, IOException e) {
        // Live content only changes the logged message. The listener always receives the original
        // exception.
        String errorMessage = e instanceof DownloadHelper.LiveContentUnsupportedException ?
                "Downloading live content unsupported" :
                "Failed to start download";
        VdoUtils.logError("VdoTrackExtractor", errorMessage);
        downloadHelper.release();
        listener.onExtractError(e);
    }

    interface TrackExtractorListener {
        void onTracksExtracted(String mediaUri, TrackSet trackSet);
        void onExtractError(IOException e);
    }
}
