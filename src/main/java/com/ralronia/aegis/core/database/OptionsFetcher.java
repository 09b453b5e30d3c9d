/*
 * Turns a request for offline download options into either a DownloadOptions object or an
 * ErrorDescription for an OptionsDownloader.Callback. requestOptions stores the request in fields
 * and posts work to a private handler thread. That work parses the metadata, checks the format on
 * a short-lived thread, then saves the manifest and starts TrackExtractor on the main looper.
 * TrackExtractor answers through onTracksExtracted or onExtractError. Results and errors are
 * posted to the thread that called requestOptions, and they reach the callback only while it is
 * set; release clears it under the same lock.
 */
package com.ralronia.aegis.core.database;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.ralronia.aegis.core.media.MpdXmlConverter;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.FetchException;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// results are delivered to OptionsDownloader on the looper of the thread that requested the options
public final class OptionsFetcher implements TrackExtractor.TrackExtractorListener {

    private final static String TAG = "DOptF";

    /**
     * These fields hold a single request: each requestOptions call overwrites them, and the later
     * stages on other threads read them from here.
     */
    private Context context;
    private String videoId;
    private String playbackInfo;
    private String token;
    private String extraParams;
    private String downloadOptions;
    private OptionsDownloader.Callback callback = null;

    private Handler mainHandler; // with the requesting thread's looper
    private final Handler handler;
    private final HandlerThread handlerThread;

    private MetaParser drmSession;  // parsed metadata of the requested video

    /**
     * The thread must be started first, because getLooper returns null for a thread that is not
     * alive and otherwise waits until its looper is ready.
     */
    public OptionsFetcher() {
        this.handlerThread = new HandlerThread("OpF");
        this.handlerThread.start();
        Looper looper = this.handlerThread.getLooper();
        this.handler = new Handler(looper);
    }

    synchronized public void requestOptions(final Context context,
                                            final String playbackInfo,
                                            final String token,
                                            final String videoId,
                                            final String extraParams,
                                            final String downloadOptions,
                                            final OptionsDownloader.Callback callback) {
        // Every result is carried back through this handler, so the caller is expected to be on a
        // thread with a looper, such as the main thread.
        this.mainHandler = new Handler(Looper.myLooper());
        this.playbackInfo = playbackInfo;
        this.token = token;
        this.videoId = videoId;
        this.context = context;
        this.extraParams = extraParams;
        this.downloadOptions = downloadOptions;
        this.callback = callback;

        // parse the metadata on the background handler thread
        this.handler.post(() -> {
            try {
                fetchOptionsAsync();
            } catch (FetchException | IOException | IllegalArgumentException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
                int errorCode;
                // UnsupportedEncodingException is an IOException, so it is tested by name here to
                // keep it out of the 5130 branch.
                if (e instanceof FetchException || e instanceof IllegalArgumentException || e instanceof UnsupportedEncodingException) {
                    // malformed request data or encoding failure
                    errorCode = 3106;
                } else {
                    errorCode = 5130;
                }
                deliverError(new ErrorDescription(errorCode, ErrorMessages.getErrorMessage(errorCode), -1), e);
            }
        });
    }

    // runs on the OpF handler thread
    private void fetchOptionsAsync() throws FetchException, IOException {
        // Checked exceptions thrown here reach the catch in requestOptions. A failure of format
        // detection is delivered as 1222; other failures inside the tasks posted below are only
        // logged.
        this.drmSession = new MetaParser(this.videoId);

        // format detection runs on a separate thread, the result is handled on the main thread
        final HandlerThread bgThread = new HandlerThread("bgThread");
        bgThread.start();
        Looper bgLooper = bgThread.getLooper();
        final Handler bgHandler = new Handler(bgLooper);
        bgHandler.post(() -> {
            try {
                final String format = findSupportedFormat(this.drmSession);
                // This is the application main looper, which need not be the requesting thread's
                // looper held in mainHandler; manifest saving and track extraction therefore run
                // on the main thread.
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    try {
                        // findSupportedFormat returns only "dash" or null. A null caused by a
                        // missing dash entry, missing license servers or no Widevine support is
                        // delivered as 1222.
                        if (format == null || !format.equals("dash")) {
                            int errorCode = 1222;
                            deliverError(new ErrorDescription(errorCode, ErrorMessages.getErrorMessage(errorCode), -1), null);
                            return;
                        }

                        String manifestUrl = this.drmSession.getDashManifest();
                        try {
                            // When saveMpd returns a Uri, the locally saved manifest replaces the
                            // dash manifest URL from the metadata. A failure is recorded through
                            // logCrash, and the URL from the metadata is kept.
                            Uri uri = MpdXmlConverter.saveMpd(this.context, VdoUtils.decodeVideoId(this.playbackInfo), this.videoId);
                            if (uri != null) {
                                manifestUrl = uri.toString();
                            }
                        } catch (Exception e) {
                            DbAdapter.getInstance(this.context).logCrash(e, null, true);
                        }

                        if (manifestUrl == null) {
                            int errorCode = 3107;
                            deliverError(new ErrorDescription(errorCode, ErrorMessages.getErrorMessage(errorCode), -1), null);
                            return;
                        }

                        // This object is passed as the listener, so the outcome continues in
                        // onTracksExtracted or onExtractError.
                        new TrackExtractor().extractTracks(this.context, manifestUrl, this);
                    } catch (Exception e) {
                        VdoUtils.logError(TAG, Log.getStackTraceString(e));
                    }
                });
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
                int errorCode = 1222;
                deliverError(new ErrorDescription(errorCode, ErrorMessages.getErrorMessage(errorCode), -1), e);
            }
        });
        // quitSafely still runs messages already due, such as the task posted above, so the thread
        // ends after format detection instead of staying alive.
        bgThread.quitSafely();
    }

    private void deliverOptions(final DownloadOptions options) {
        this.mainHandler.post(() -> {
            // Locking on the fetcher pairs with the synchronized release. Once release has
            // returned, a delivery still queued here or in deliverError sees a null callback and
            // is dropped.
            synchronized (OptionsFetcher.this) {
                if (OptionsFetcher.this.callback != null) {
                    OptionsFetcher.this.callback.onOptionsReceived(options);
                }
            }
        });
    }

    private void deliverError(final ErrorDescription errorDescription, final Throwable throwable) {
        this.mainHandler.post(() -> {
            synchronized (OptionsFetcher.this) {
                if (OptionsFetcher.this.callback != null) {
                    OptionsFetcher.this.callback.onOptionsNotReceived(errorDescription);
                }
            }
        });
    }

    /**
     * Accepts "dash" only if dash license servers exist and the device supports Widevine. For
     * example, ["hls", "dash"] with servers and Widevine gives "dash"; the same list without
     * servers gives null.
     */
    private String findSupportedFormat(final MetaParser session) {
        final String[] availableFormats = session.getTechNames();
        VdoUtils.logDebug(TAG, Arrays.toString(availableFormats));

        for (String format : availableFormats) {
            if ("dash".equals(format) && session.getDashLicenseServers() != null &&
                    VdoUtils.isWidevineSupported()) {
                return "dash";
            }
        }
        return null;
    }

    /**
     * Encodes a small JSON object as URL-safe Base64 without line wraps. A token that
     * VdoUtils.isJwtToken accepts goes under "jwt", any other token under "otp", next to
     * playbackInfo, e.g. {"otp":"abc","playbackInfo":"xyz"}. A null token throws
     * IllegalArgumentException, which callers map to 3106.
     */
    private static String buildRequestToken(String playbackInfo, String token) throws JSONException, UnsupportedEncodingException {
        JSONObject tokenJsonObject = new JSONObject();
        if (token != null && VdoUtils.isJwtToken(token)) {
            tokenJsonObject.put("jwt", token);
        } else if (token != null) {
            tokenJsonObject.put("otp", token);
        } else {
            throw new IllegalArgumentException();
        }
        tokenJsonObject.put("playbackInfo", playbackInfo);
        String tokenBlob = tokenJsonObject.toString();

        byte[] asciiBytes = tokenBlob.getBytes("UTF-8");

        // url safe, without line wraps
        return Base64.encodeToString(asciiBytes, Base64.NO_WRAP + Base64.URL_SAFE);
    }

    @Override
    public void onTracksExtracted(String manifestUrl, TrackSet trackSet) {
        try {
            // The token is built before the empty-track check, so a null token is reported as 3106
            // even when no tracks were found.
            final String requestToken = buildRequestToken(this.playbackInfo, this.token);
            final String finalWidevineLicenseServer = VdoUtils.replaceAuthToken(
                    this.drmSession.getDashLicenseServers(), requestToken);

            String fallbackLicenseServer = this.drmSession.getFallbackLicenseServers();
            String[] posterUrls = this.drmSession.getPosterUrls();
            String thumbnailUrl = posterUrls.length > 0 ? posterUrls[0] : null;

            // This compares by reference with TrackSet.EMPTY; that constant is reported as 3108.
            if (trackSet == TrackSet.EMPTY) {
                int errorCode = 3108;
                deliverError(new ErrorDescription(errorCode, ErrorMessages.getErrorMessage(errorCode), -1), null);
                return;
            }

            // construct rest of the objects and deliver options
            final String videoId = VdoUtils.decodeVideoId(this.playbackInfo);
            MediaInfo mediaInfo = new MediaInfo(3, videoId, this.drmSession.getTitle(), this.drmSession.getDescription(), this.drmSession.getDurationMillis());
            // The offline token bundles the raw token, the video id decoded from playbackInfo and
            // playbackInfo itself. It is passed on in the licenseTokenParams position.
            String offlineToken = new JSONObject()
                    .put("token", this.token)
                    .put("videoId", videoId)
                    .put("playbackInfo", this.playbackInfo)
                    .toString();
            ArrayList captionList = new ArrayList<>();
            this.drmSession.fillCaptions(captionList);
            ArrayList chapterList = this.drmSession.fillChapters(new ArrayList<>());
            // The arguments are positional: the decoded id is the media id, this.videoId goes in
            // as meta, extraParams as customPlayerId and downloadOptions as languageCode.
            deliverOptions(new OfflineOptions(videoId, mediaInfo, trackSet.tracks, this.videoId, manifestUrl, thumbnailUrl, finalWidevineLicenseServer, fallbackLicenseServer, offlineToken, captionList, chapterList, this.extraParams, this.downloadOptions));
        } catch (JSONException | IOException | IllegalArgumentException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            int errorCode;
            if (e instanceof JSONException || e instanceof IllegalArgumentException || e instanceof UnsupportedEncodingException) {
                // malformed token or playbackInfo
                errorCode = 3106;
            } else {
                errorCode = 5130;
            }
            deliverError(new ErrorDescription(errorCode, ErrorMessages.getErrorMessage(errorCode), -1), e);
        }
    }

    @Override
    public void onExtractError(IOException throwable) {
        VdoUtils.logError(TAG, Log.getStackTraceString(throwable));
        int errorCode;
        if (throwable instanceof UnsupportedEncodingException) {
            // token encoding failed
            errorCode = 3106;
        } else {
            errorCode = 5130;
        }
        deliverError(new ErrorDescription(errorCode, ErrorMessages.getErrorMessage(errorCode), -1), throwable);
    }

    /**
     * quit drops tasks still queued on the worker thread, and the callback is cleared under the
     * lock the delivery methods take. Work already running on other threads may still post, but
     * those posts are dropped. A later requestOptions posts to a stopped looper, so its task never
     * runs.
     */
    synchronized public void release() {
        this.callback = null;
        this.handlerThread.quit();
    }

    /**
     * The options delivered for a dash video: the meta is both the manifest to save locally and
     * the spec's meta, the Widevine server is the license URL, and the custom player id is the
     * theme. The chapters are not kept.
     */
    static final class OfflineOptions extends DownloadOptionsData {
        OfflineOptions(String mediaId, MediaInfo mediaInfo, Track[] tracks, String meta,
                       String manifestUrl, String posterUrl, String licenseUrl,
                       String fallbackLicenseUrl, String licenseTokenParams, List<Caption> captions,
                       List chapters, String customPlayerId, String languageCode) {
            super(mediaId, mediaInfo, tracks, meta, licenseUrl, manifestUrl, posterUrl, null,
                    captions, meta, manifestUrl, licenseUrl, fallbackLicenseUrl,
                    licenseTokenParams, languageCode, customPlayerId);
        }
    }
}
