/*
 * Rebuilds an OfflineRequest for the given video and token from a stored DownloadSpec. buildInfo
 * reads the stored settings by key and parses the stored metadata with MetaParser for title,
 * description, duration and integrity flags. It then decodes the allowed track ids and picks the
 * file for the highest stored position, and may clear the token before building the request.
 */
package com.ralronia.aegis.core.database;

import android.net.Uri;

import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.FetchException;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.media.MediaInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecInfoBuilder {

    private final DownloadSpec spec;
    private final String videoId;
    /**
     * Not final because buildInfo may replace it with an empty string, and that change persists
     * for later calls on the same builder.
     */
    private String token;

    public SpecInfoBuilder(DownloadSpec spec, String videoId, String token) {
        this.spec = spec;
        this.videoId = videoId;
        this.token = token;
    }

    /**
     * Returns the file name stored under the largest height in "dss.pos"; e.g.
     * {"h_360":"a.jpg","h_720":"b.jpg"} gives "b.jpg". A missing or empty value, or an empty
     * object, gives null.
     */
    private String findLatestPosition() throws JSONException {
        String positionsJsonStr = this.spec.getValue("dss.pos");
        if (VdoUtils.isNullOrEmpty(positionsJsonStr)) {
            return null;
        }

        String selectedPositionKey = null;
        int selectedPosition = -1;
        JSONObject jPosition = new JSONObject(positionsJsonStr);
        Iterator positionKeys = jPosition.keys();
        while (positionKeys.hasNext()) {
            String positionKey = (String) positionKeys.next();
            int position = Integer.parseInt(positionKey.split("_")[1]);
            if (position > selectedPosition) {
                selectedPosition = position;
                selectedPositionKey = positionKey;
            }
        }
        return selectedPositionKey != null ? jPosition.getString(selectedPositionKey) : null;
    }

    /**
     * Requires "dss.dlopts" to be JSON with a "tids" integer array; e.g. {"tids":[1,5]} gives [1,
     * 5]. A missing or empty value throws JSONException, so buildInfo fails.
     */
    private int[] parseTrackIds() throws JSONException {
        String allowedTrackStr = this.spec.getValue("dss.dlopts");
        if (VdoUtils.isNullOrEmpty(allowedTrackStr)) {
            throw new JSONException("empty options");
        }

        JSONObject jDownloadOptions = new JSONObject(allowedTrackStr);
        JSONArray trackIds = jDownloadOptions.getJSONArray("tids");
        int[] ids = new int[trackIds.length()];
        for (int i = 0; i < trackIds.length(); i++) {
            ids[i] = trackIds.getInt(i);
        }
        return ids;
    }

    public OfflineRequest buildInfo() throws JSONException, FetchException {
        final String streamType = this.spec.getValue("dss.type");
        final String language = this.spec.getValue("dss.language");
        final String streamLocation = this.spec.getValue("dss.loc");
        final String manifestUrl = this.spec.getValue("dss.manf");
        final String licenseUrl = this.spec.getValue("dss.lic");

        ArrayList<String> fallbackLicenseUrls = VdoUtils.parseStringList(this.spec.getValue("dss.fbservers"));

        final String licenseRequestTokenParams = this.spec.getValue("dss.lictokenparams");
        final String metaJson = this.spec.getValue("dss.meta");

        final Uri manifestUri = Uri.parse(manifestUrl);
        // The manifest file name is the last path segment, and the second name adds ".ori"; e.g.
        // ".../abc/video.mpd" gives "video.mpd" and "video.mpd.ori".
        final String manifestFileName = manifestUri.getLastPathSegment();
        final String manifestOriginalFileName = manifestFileName + ".ori";

        MetaParser pbInfoParser = new MetaParser(metaJson);
        final String title = pbInfoParser.getTitle();
        final String description = pbInfoParser.getDescription();
        final long durationMs = pbInfoParser.getDurationMillis();
        final boolean enforceIntegrity = pbInfoParser.getEnforceHardwareAttestation2();
        final String integrityCloudId = pbInfoParser.getIntegrityCloudId();
        MediaInfo mediaInfo = new MediaInfo(3, videoId, title, description, durationMs);

        // This runs after the metadata is parsed, so a metadata failure surfaces before a problem
        // with the download options.
        int[] allowedTrackItags = parseTrackIds();

        final String thumbnailUri = this.findLatestPosition();
        // Only the last path segment of the chosen position is kept as the thumbnail file name,
        // and it is null when no position was found.
        final String thumbnailFile = thumbnailUri != null ? Uri.parse(thumbnailUri).getLastPathSegment() : null;

        if (!pbInfoParser.getAllowSafetyDetect2()) {
            // the token is cleared when the metadata does not allow safety detect
            this.token = "";
        }
        return new OfflineRequest(videoId, streamType, metaJson, manifestUrl, licenseUrl, fallbackLicenseUrls, licenseRequestTokenParams, thumbnailUri, streamLocation, thumbnailFile, manifestFileName, manifestOriginalFileName, mediaInfo, allowedTrackItags, integrityCloudId, token, language, enforceIntegrity);
    }
}
