/*
 * Turns media3 offline downloads into read-only snapshots of their progress, and checks whether a
 * download's offline DRM license has expired. getDownloadStatus maps a Download's state through
 * getStatus and reads the title, poster, folder and duration from the request's JSON data. The
 * createFor factories build snapshots with a fixed status number per state, using the same numbers
 * that getStatus and getState map to media3 states. isExpired finds the Download through the
 * download tracker and picks a Widevine security level with getSecurityLevel. It then asks
 * isLicenseExpired, which builds a DRM session manager in getLicenseDurations and compares the
 * remaining license and playback times.
 */
package com.ralronia.aegis.offline;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.offline.Download;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.FetchException;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.playback.DrmLicenseCallback;
import com.ralronia.aegis.media.MediaInfo;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the properties of a download, including status and progress details.
 */
public final class DownloadStatus {
    /**
     * Sentinel for downloadPercent; getDownloadStatus yields -1 when media3 reports the percentage
     * as unknown, since Math.round(-1f) is -1 and stays below the 100 cap.
     */
    public static final int PERCENTAGE_UNSET = -1;

    private static final String TAG = "DownloadStatus";

    /**
     * Media info of this download
     */
    @NonNull
    public final MediaInfo mediaInfo;

    /**
     * Local app storage folder where this download is stored
     */
    @Nullable
    public final String localStorageFolder;

    /**
     * Current status of the download
     */
    public final int status;

    /**
     * Reason for the failed or paused status of the download
     */
    public final int reason;

    /**
     * Description of the download failure if the download failed
     */
    @Nullable
    public final String reasonDescription;

    /**
     * Expected final size of the download in bytes
     */
    public final long totalSizeBytes;

    /**
     * Number of bytes that have been downloaded
     */
    public final long bytesDownloaded;

    /**
     * Proportion (out of 100) of {@link #totalSizeBytes} that has been downloaded.
     */
    public final int downloadPercent;

    /**
     * Poster image path of this offline media, may be {@code null}.
     */
    @Nullable public final String poster;

    /**
     * The time when the download was created.
     */
    public final long creationTimestamp;

    /**
     * The time when the download's state was last modified.
     */
    public final long lastModifiedTimestamp;

    /**
     * Taken from the "saved_offline" key of the request data in getDownloadStatus, defaulting to
     * false; unlike the other fields it is not final and can be changed after construction.
     */
    public boolean isSavedOffline;

    public Date lastPlayedAt;

    /**
     * Text to be displayed to user in place of a title.
     *
     * May be {@code null} if not set.
     */
    @Nullable public final String displayTitle;

    /**
     * Text to be displayed to user in place of a description.
     *
     * May be {@code null} if not set.
     */
    @Nullable public final String displayDescription;

    /**
     * Status 2 is the number getStatus gives for Download.STATE_QUEUED; nothing has been fetched
     * yet, so bytes and percent are 0, and there is no poster, reason description or display text.
     */
    public static DownloadStatus createForPending(@NonNull MediaInfo mediaInfo,
                                                  @Nullable String folder,
                                                  long creationTimestamp,
                                                  long lastModifiedTimestamp,
                                                  long totalBytes,
                                                  boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo,
                folder,
                2,
                -1,
                null,
                creationTimestamp,
                lastModifiedTimestamp,
                totalBytes,
                0,
                0,
                null,
                isSavedOffline,
                null,
                null);
    }

    /**
     * Status 3 matches Download.STATE_DOWNLOADING in getStatus; the reason is fixed at -1 and the
     * caller supplies progress, so percent is not derived from the byte counts here.
     */
    public static DownloadStatus createForRunning(@NonNull MediaInfo mediaInfo,
                                                  @Nullable String folder,
                                                  long creationTimestamp,
                                                  long lastModifiedTimestamp,
                                                  long totalBytes,
                                                  long bytesDownloaded,
                                                  int percent,
                                                  @Nullable String poster,
                                                  boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo,
                folder,
                3,
                -1,
                null,
                creationTimestamp,
                lastModifiedTimestamp,
                totalBytes,
                bytesDownloaded,
                percent,
                poster,
                isSavedOffline,
                null,
                null);
    }

    /**
     * Status 4 matches Download.STATE_STOPPED; this is the only factory besides createForFailed
     * that takes a caller-supplied reason.
     */
    public static DownloadStatus createForPaused(@NonNull MediaInfo mediaInfo,
                                                 @Nullable String folder,
                                                 int reason,
                                                 long creationTimestamp,
                                                 long lastModifiedTimestamp,
                                                 long totalBytes,
                                                 long bytesDownloaded,
                                                 int percent,
                                                 @Nullable String poster,
                                                 boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo,
                folder,
                4,
                reason,
                null,
                creationTimestamp,
                lastModifiedTimestamp,
                totalBytes,
                bytesDownloaded,
                percent,
                poster,
                isSavedOffline,
                null,
                null);
    }

    /**
     * Status 6 matches Download.STATE_FAILED, and the description becomes reasonDescription, the
     * only factory that sets it.
     */
    public static DownloadStatus createForFailed(@NonNull MediaInfo mediaInfo,
                                                 @Nullable String folder,
                                                 int reason,
                                                 @Nullable String description,
                                                 long creationTimestamp,
                                                 long lastModifiedTimestamp,
                                                 long totalBytes,
                                                 long bytesDownloaded,
                                                 int percent,
                                                 @Nullable String poster,
                                                 boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo,
                folder,
                6,
                reason,
                description,
                creationTimestamp,
                lastModifiedTimestamp,
                totalBytes,
                bytesDownloaded,
                percent,
                poster,
                isSavedOffline,
                null,
                null);
    }

    /**
     * Status 5 matches Download.STATE_COMPLETED; percent is passed through unchanged, unlike
     * getDownloadStatus, which forces 100 for completed downloads.
     */
    public static DownloadStatus createForCompleted(@NonNull MediaInfo mediaInfo,
                                                    @Nullable String folder,
                                                    long creationTimestamp,
                                                    long lastModifiedTimestamp,
                                                    long totalBytes,
                                                    long bytesDownloaded,
                                                    int percent,
                                                    @Nullable String poster,
                                                    boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo,
                folder,
                5,
                -1,
                null,
                creationTimestamp,
                lastModifiedTimestamp,
                totalBytes,
                bytesDownloaded,
                percent,
                poster,
                isSavedOffline,
                null,
                null);
    }

    /**
     * Stores every argument as given with no validation, so the caller must keep status, percent
     * and byte counts consistent; note that folder, totalBytes and percent land in
     * localStorageFolder, totalSizeBytes and downloadPercent.
     */
    public DownloadStatus(@NonNull MediaInfo mediaInfo,
                   @Nullable String folder,
                   int status,
                   int reason,
                   @Nullable String reasonDescription,
                   long creationTimestamp,
                   long lastModifiedTimestamp,
                   long totalBytes,
                   long bytesDownloaded,
                   int percent,
                   @Nullable String poster,
                   boolean isSavedOffline,
                   @Nullable String displayTitle,
                   @Nullable String displayDescription) {
        this.mediaInfo = mediaInfo;
        this.localStorageFolder = folder;
        this.status = status;
        this.reason = reason;
        this.reasonDescription = reasonDescription;
        this.totalSizeBytes = totalBytes;
        this.bytesDownloaded = bytesDownloaded;
        this.downloadPercent = percent;
        this.poster = poster;
        this.creationTimestamp = creationTimestamp;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.isSavedOffline = isSavedOffline;
        this.displayTitle = displayTitle;
        this.displayDescription = displayDescription;
    }

    /**
     * Maps a media3 download state to a download status.
     */
    public static int getStatus(@Download.State int state) {
        // For example, Download.STATE_DOWNLOADING yields 3; any state not listed falls through to
        // 1, a value that none of the createFor factories use.
        switch (state) {
            case Download.STATE_QUEUED:
                return 2;
            case Download.STATE_DOWNLOADING:
                return 3;
            case Download.STATE_STOPPED:
                return 4;
            case Download.STATE_COMPLETED:
                return 5;
            case Download.STATE_FAILED:
                return 6;
            case Download.STATE_REMOVING:
                return 7;
            case Download.STATE_RESTARTING:
                return 8;
        }
        // Reached for any state outside the seven listed cases.
        return 1;
    }

    /**
     * Maps a download status to a media3 download state.
     */
    public static @Download.State
    int getState(int status) {
        // Inverse of getStatus for 2 to 8 only, so getState(getStatus(s)) returns s for the seven
        // listed media3 states.
        switch (status) {
            case 2:
                return Download.STATE_QUEUED;
            case 3:
                return Download.STATE_DOWNLOADING;
            case 4:
                return Download.STATE_STOPPED;
            case 5:
                return Download.STATE_COMPLETED;
            case 6:
                return Download.STATE_FAILED;
            case 7:
                return Download.STATE_REMOVING;
            case 8:
                return Download.STATE_RESTARTING;
        }
        // Status 1, and any other unmapped number, is reported as failed rather than queued, so
        // the round trip from status 1 does not return the original state.
        return Download.STATE_FAILED;
    }

    /**
     * Builds a snapshot from a media3 Download, reading extra fields from the JSON stored in the
     * request's data bytes; parsing problems are logged and leave the affected fields at their
     * defaults instead of failing.
     */
    public static DownloadStatus getDownloadStatus(@NonNull Download download) {
        androidx.media3.exoplayer.offline.DownloadRequest request = download.request;
        int status = getStatus(download.state);

        String title = null;
        String displayTitle = null;
        String posterPath = null;
        String downloadFolder = null;
        boolean isSavedOffline = false;
        long mediaDuration = 0;
        String description = null;
        String displayDescription = null;
        try {
            JSONObject requestData = null;
            try {
                // The request data is decoded as UTF-8; if it is not a JSON object, requestData
                // stays null and every string field below stays null.
                requestData = new JSONObject(new String(download.request.data, Charsets.UTF_8));
            } catch (JSONException e1) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e1));
            }
            if (requestData != null) {
                // optString returns an empty string for missing keys, so a parsed request yields
                // "" rather than null for absent title, poster, folder or descriptions.
                title = requestData.optString("title");
                displayTitle = requestData.optString("displayTitle");
                posterPath = requestData.optString("posterPath");
                downloadFolder = requestData.optString("localStorageFolder");
                isSavedOffline = requestData.optBoolean("saved_offline", false);
                description = requestData.optString("description");
                displayDescription = requestData.optString("displayDescription");
                // getString throws if "dlspec" is missing, which skips only the duration; the
                // fields read above keep their values because the catch is outside this block.
                JSONObject dlspec = new JSONObject(requestData.getString("dlspec"));
                // Duration comes from the "dss.meta" entry inside dlspec; a FetchException from
                // MetaParser is caught below and leaves mediaDuration at 0.
                mediaDuration = new MetaParser(dlspec.getString("dss.meta")).getDurationMillis();
            }
        } catch (JSONException | FetchException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        // Rounds and caps the float percentage, for example 99.6 becomes 100 and 42.4 becomes 42;
        // values above 100 are clipped to 100.
        int downloadPercent = Math.min(Math.round(download.getPercentDownloaded()), 100);
        // A completed download can report less than 100 percent, such as 97, so completion
        // overrides the computed value to keep the UI consistent with the state.
        if (downloadPercent < 100 && download.state == Download.STATE_COMPLETED) {
            downloadPercent = 100;
        }

        // The media id comes from the request's MediaItem, which isExpired later uses to look the
        // download up again.
        MediaInfo mediaInfo = new MediaInfo(2, request.toMediaItem().mediaId, title, description, mediaDuration);
        return new DownloadStatus(mediaInfo,
                downloadFolder,
                status,
                1001,
                null,
                download.startTimeMs,
                download.updateTimeMs,
                download.contentLength,
                download.getBytesDownloaded(),
                downloadPercent,
                posterPath,
                isSavedOffline,
                displayTitle,
                displayDescription);
    }

    /**
     * Never returns null: a JSON parse failure or a missing "scrub_path" key both yield an empty
     * string.
     */
    @NonNull
    public static String getOfflineScrubbingPreviewUrl(Download download) {
        JSONObject requestData = null;
        try {
            requestData = new JSONObject(new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        return requestData != null ? requestData.optString("scrub_path") : "";
    }

    /**
     * Returns the remaining license and playback durations in seconds for the given key set id,
     * using a one-off DRM session manager configured for the requested Widevine security level.
     */
    private Pair<Long, Long> getLicenseDurations(HttpDataSource.Factory httpDataSourceFactory,
                                                 byte[] keySetId,
                                                 PlayerUtils.SecurityLevel securityLevel)
            throws DrmSession.DrmSessionException {
        DefaultDrmSessionManager.Builder drmSessionManagerBuilder = new DefaultDrmSessionManager.Builder();
        // L1 uses the default framework provider; any other level creates the MediaDrm itself and
        // forces its "securityLevel" property to "L3" before use.
        drmSessionManagerBuilder = drmSessionManagerBuilder.setUuidAndExoMediaDrmProvider(
                C.WIDEVINE_UUID, securityLevel == PlayerUtils.SecurityLevel.L1
                        ? FrameworkMediaDrm.DEFAULT_PROVIDER
                        : (uuid -> {
                    try {
                        FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
                        mediaDrm.setPropertyString("securityLevel", "L3");
                        return mediaDrm;
                    } catch (UnsupportedDrmException e) {
                        // If Widevine is unsupported on the device, a DummyExoMediaDrm is supplied
                        // so that building the session manager does not fail at this point.
                        return new DummyExoMediaDrm();
                    }
                }));
        // License requests go through HttpMediaDrmCallback over the supplied HTTP factory, with
        // retries governed by DrmLicenseCallback.RetryPolicy.
        DefaultDrmSessionManager drmSessionManager = drmSessionManagerBuilder
                .setLoadErrorHandlingPolicy(new DrmLicenseCallback.RetryPolicy())
                .setKeyRequestParameters(null)
                .build(new HttpMediaDrmCallback(null, false, httpDataSourceFactory));
        DrmSessionEventListener.EventDispatcher dispatcher = new DrmSessionEventListener.EventDispatcher();
        OfflineLicenseHelper licenseHelper = new OfflineLicenseHelper(drmSessionManager, dispatcher);
        try {
            return licenseHelper.getLicenseDurationRemainingSec(keySetId);
        } finally {
            // Released in finally so the helper's DRM resources are freed even when the duration
            // query throws DrmSessionException.
            licenseHelper.release();
        }
    }

    /**
     * Expired when the smaller of the two remaining durations is zero or less; for example, (3600,
     * 0) gives 0, so the license counts as expired even with license time left.
     */
    private synchronized boolean isLicenseExpired(byte[] keySetId,
                                                  PlayerUtils.SecurityLevel securityLevel,
                                                  HttpDataSource.Factory httpDataSourceFactory)
            throws DrmSession.DrmSessionException {
        Pair<Long, Long> licenseDurations = getLicenseDurations(httpDataSourceFactory, keySetId, securityLevel);
        long licenseDuration = Math.min(licenseDurations.first, licenseDurations.second);
        return licenseDuration <= 0;
    }

    /**
     * Only the exact strings "L1" and "L3" under "securityLevel" select a level; unparsable data,
     * a missing key or any other value leave it NOT_SET.
     */
    public static PlayerUtils.SecurityLevel getSecurityLevel(@NonNull androidx.media3.exoplayer.offline.DownloadRequest request) {
        JSONObject requestData = null;
        PlayerUtils.SecurityLevel securityLevel = PlayerUtils.SecurityLevel.NOT_SET;
        try {
            requestData = new JSONObject(new String(request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        if (requestData != null) {
            String securityLevelStr = "";
            if (requestData.has("securityLevel")) {
                try {
                    securityLevelStr = requestData.getString("securityLevel");
                } catch (JSONException e) {
                    VdoUtils.logDebug(TAG, Log.getStackTraceString(e));
                }
            }
            if ("L1".equals(securityLevelStr)) {
                securityLevel = PlayerUtils.SecurityLevel.L1;
            }
            if ("L3".equals(securityLevelStr)) {
                securityLevel = PlayerUtils.SecurityLevel.L3;
            }
        }
        return securityLevel;
    }

    /**
     * Checks whether the license for the offline media has expired. Performs a network request if needed.
     *
     * @param context context
     * @return true if the license has expired or the download is not found
     */
    public synchronized boolean isExpired(Context context) {
        // A new HTTP factory is built on every call, so no connection state is shared between
        // expiry checks.
        HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("DownloadStatus");
        DownloadTracker downloadTracker = DownloadUtil.getDownloadHelper(context);
        Download download = null;
        try {
            // An IOException from the tracker is logged and treated like a missing download.
            download = downloadTracker.getDownload(mediaInfo.mediaId);
        } catch (IOException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        if (download != null) {
            androidx.media3.exoplayer.offline.DownloadRequest request = download.request;
            byte[] keySetId = request.keySetId;

            PlayerUtils.SecurityLevel securityLevel = getSecurityLevel(request);
            // Downloads without a recorded security level are checked at L1 first.
            securityLevel = securityLevel == PlayerUtils.SecurityLevel.NOT_SET ? PlayerUtils.SecurityLevel.L1 : securityLevel;
            try {
                return isLicenseExpired(keySetId, securityLevel, httpDataSourceFactory);
            } catch (DrmSession.DrmSessionException e) {
                // try the other security level
                PlayerUtils.SecurityLevel anotherSecurityLevel = securityLevel == PlayerUtils.SecurityLevel.L1 ? PlayerUtils.SecurityLevel.L3 : PlayerUtils.SecurityLevel.L1;
                try {
                    return isLicenseExpired(keySetId, anotherSecurityLevel, httpDataSourceFactory);
                } catch (DrmSession.DrmSessionException e2) {
                    JSONObject extras = new JSONObject();
                    try {
                        // When both levels fail, the first exception is recorded through
                        // DbAdapter.logCrash along with the second level tried, and execution
                        // falls through to return false.
                        extras.put("securityLevel", anotherSecurityLevel);
                        DbAdapter.getInstance(context).logCrash(e, extras.toString(), true);
                    } catch (JSONException ignored) {
                    }
                }
            }
        } else {
            // A download the tracker does not know, or could not read, is reported as expired.
            return true;
        }
        return false;
    }
}
