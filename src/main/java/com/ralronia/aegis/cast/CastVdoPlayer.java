/*
 * Drives a video on a Google Cast receiver as a VdoPlayer, following the session that the Cast
 * framework reports. A load first fetches meta data over HTTP, then chooses a delivery format and
 * builds subtitle tracks from it, and sends a media load request with that meta and the playback
 * info attached as custom data. Receiver status and progress callbacks reach one shared listener
 * object, which updates the cached playback state and notifies the registered
 * PlaybackEventListeners. The current MediaState instance serves as the token for the one active
 * load, so stale callbacks can be dropped. joinSession reuses the meta stored on the receiver to
 * take over a video that is already playing.
 */
package com.ralronia.aegis.cast;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.work.ThreadChecker;
import com.ralronia.aegis.core.meta.FetchException;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.request.AsyncRequest;
import com.ralronia.aegis.core.request.RequestUtils;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote {@link VdoPlayer} implementation that controls a cast video player app from the current app.
 * Underlying mechanics are based on Google Cast. Must be created and used on the main thread.
 */
@SuppressWarnings("RedundantThrows")
public class CastVdoPlayer implements VdoPlayer {

    private static final String TAG = "CastVdoPlayer";

    /**
     * Source of the SessionManager whose listener is added in the constructor and removed in
     * release().
     */
    private final CastContext castContext;
    /**
     * Null while no cast session is connected; every remote command checks it first, so such calls
     * quietly do nothing without a session.
     */
    @Nullable private RemoteMediaClient remoteClient;
    /**
     * Weak, so this player does not keep the availability listener alive; setRemoteClient skips
     * the callback once the referent is gone or was null.
     */
    @Nullable private WeakReference<CastSessionAvailabilityListener> sessionAvailabilityListenerRef;
    /**
     * One object acting as session listener, media status callback and progress listener; it is
     * set to null by release().
     */
    @Nullable private CastSessionListener sessionListener;
    /**
     * Mirrors the receiver's paused flag as read in updateInternalState, not the last value passed
     * to setPlayWhenReady.
     */
    private boolean playWhenReady;
    /**
     * Last reported state: 1 idle, 2 buffering, 3 ready or 4 ended, as mapped in toPlayerState and
     * updateInternalState.
     */
    private int playbackState;
    /**
     * Copy-on-write set, so a listener may add or remove listeners while a notification loop is
     * iterating without breaking that loop.
     */
    private final CopyOnWriteArraySet<PlaybackEventListener> playbackListeners;
    /**
     * State of the current load. Each load or join replaces it, and release() clears it; async
     * callbacks compare against it by identity.
     */
    @Nullable private MediaState mediaState;
    /**
     * Options from the last parsed meta; reset to defaults when building them fails.
     */
    @NonNull private PlayerOption playerOptions = new PlayerOption();
    /**
     * Set to the video title once meta has been parsed; exposed through getTitle().
     */
    MutableLiveData<String> titleLiveData= new MutableLiveData<>();
    /**
     * True when the receiver's stored playbackInfo equals that of the current load; updated from
     * each status update.
     */
    MutableLiveData<Boolean> playbackInfoMatchLiveData= new MutableLiveData<>();

    /** Records the app's calls; each public method calls it directly, so the app's frame is recorded. */
    private final ThreadChecker guard;

    /**
     * The single meta fetch in flight; a new load cancels the previous one, and so does release().
     */
    @Nullable private AsyncRequest metaRequest;

    /**
     * Parsed meta of the latest response; resolveDeliveryUrls reads it, so it must be set before
     * that runs.
     */
    @Nullable MetaParser metaData;

    /**
     * Bound to the main looper; load errors are posted through it so listeners get them on the
     * main thread.
     */
    private final Handler handler;

    /**
     * Attaches to whichever cast session is already current, so a player created mid-session can
     * be controlled at once without waiting for a session event.
     */
    public CastVdoPlayer(@NonNull CastContext castContext) {
        this.castContext = castContext;
        sessionListener = new CastSessionListener();
        playbackListeners = new CopyOnWriteArraySet<>();
        handler = new Handler(Looper.getMainLooper());
        guard = ThreadChecker.getInstance(null);

        castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        setRemoteClient(castSession != null ? castSession.getRemoteMediaClient() : null);
        // Starts idle before the first sync, so updateInternalState has a defined earlier state to
        // compare against.
        playbackState = 1; // idle
        updateInternalState();
    }

    /**
     * Null when there is no session or the receiver has reported no status yet; seekTo relies on
     * this to skip.
     */
    @Nullable
    private MediaStatus getMediaStatus() {
        return remoteClient != null ? remoteClient.getMediaStatus() : null;
    }

    /**
     * Moves the shared listener from the old client to the new one and tells the availability
     * listener whether a session is now usable.
     */
    private void setRemoteClient(@Nullable RemoteMediaClient newRemoteClient) {
        // Same client again (for example on a repeated resume): returning here avoids registering
        // the listener twice.
        if (remoteClient == newRemoteClient) {
            return;
        }
        if (remoteClient != null) {
            remoteClient.unregisterCallback(sessionListener);
            remoteClient.removeProgressListener(sessionListener);
        }
        remoteClient = newRemoteClient;
        if (remoteClient != null) {
            remoteClient.registerCallback(sessionListener);
            // Asks for progress callbacks about every 1000 ms; these feed onProgressUpdated and
            // the cached position and duration.
            remoteClient.addProgressListener(sessionListener, 1000);
            // Syncs state at once, since the new receiver may already be playing something.
            updateInternalState();
            if (sessionAvailabilityListenerRef != null && sessionAvailabilityListenerRef.get() != null) {
                sessionAvailabilityListenerRef.get().onCastSessionAvailable();
            }
        } else {
            if (sessionAvailabilityListenerRef != null && sessionAvailabilityListenerRef.get() != null) {
                sessionAvailabilityListenerRef.get().onCastSessionUnavailable();
            }
        }
    }

    @Override
    public int getPlaybackState() {
        if (guard != null) guard.recordCaller();
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (guard != null) guard.recordCaller();
        if (remoteClient != null) {
            if (playWhenReady) {
                remoteClient.play();
            } else {
                remoteClient.pause();
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        if (guard != null) guard.recordCaller();
        return playWhenReady;
    }

    @Override
    public void load(@NonNull VdoInitParams initParams) {
        if (guard != null) guard.recordCaller();
        if (remoteClient != null) {
            mediaState = new MediaState(initParams);
            requestMeta(mediaState);
        } else {
            Log.w(TAG, "Cannot load, cast session not available");
        }
    }

    /**
     * First half of a load: builds the meta URL from the init params and starts the async fetch,
     * which replies to metaCallback with this mediaState as its tag.
     */
    private void requestMeta(@NonNull final MediaState mediaState) {
        String metaUrl;
        String playbackInfoBase64;
        try {
            // The decoded playbackInfo becomes the last path segment of the meta URL; when it
            // cannot be decoded the fetch never starts.
            playbackInfoBase64 =  RequestUtils.decodeVideoId(mediaState.initParams.playbackInfo);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // This lambda captures the parameter, not the field, so the error still names these
            // init params even if a later load replaces mediaState.
            handler.post(() -> {
                for (PlaybackEventListener listener : playbackListeners) {
                    listener.onLoadError(mediaState.initParams, new ErrorDescription(4101,"init params invalid", -1));
                }
            });
            return;
        }

        // Cancels the earlier fetch so only one is pending; the identity check in metaCallback
        // also drops any reply that arrives anyway.
        if (metaRequest != null) {
            metaRequest.cancel();
        }

        metaUrl = BuildConfig.baseUrl(BuildConfig.BASE_URL_META) + "/api/meta/";
        metaUrl += playbackInfoBase64;
        // JWT-shaped tokens travel as the token query parameter, all others as otp, for example
        // .../api/meta/<id>?otp=<token>.
        if (VdoUtils.isJwtToken(mediaState.initParams.token)) {
            metaUrl += "?token=" + mediaState.initParams.token;
        } else {
            metaUrl += "?otp=" + mediaState.initParams.token;
        }
        metaRequest = new AsyncRequest();
        metaRequest.load(metaUrl, mediaState, metaCallback);
    }

    /**
     * Used by joinSession: builds the MediaInfo from meta already on the receiver instead of
     * fetching it, then asks for a status update.
     */
    private void loadMedia(@NonNull VdoInitParams initParams, String meta) {
        mediaState = new MediaState(initParams);
        try {
            mediaState.mediaInfo = RequestUtils.createMediaInfo(meta, mediaState.initParams);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException | FetchException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            ErrorDescription errorDescription = toErrorDescription(e, 3103);
            handler.post(() -> {
                if (mediaState != null) {
                    for (PlaybackEventListener listener : playbackListeners) {
                        listener.onLoadError(mediaState.initParams, errorDescription);
                    }
                }
            });
            return;
        }
        // The status reply reaches updateInternalState, which fires onLoaded for this new
        // MediaState if the receiver is playing or paused.
        remoteClient.requestStatus();
    }

    /**
     * Second half of a load, run for the current request's response: parses meta, chooses dash or
     * hlse, builds caption tracks and sends the load request to the receiver.
     */
    private void onMetaReceived(String meta) {
        String tech;
        String defaultUrl;
        String licenseServerUrl;
        String title;
        String[] thumbnails;
        ArrayList<Caption> captions;
        List<MediaTrack> castSubtitleTracks;
        long[] selectedTrackIds = null;
        PlayerOption playerOptions;

        // release() or a race may have cleared the state; nothing is loaded then.
        if (mediaState == null) {
            return;
        }
        try {
            // Parse errors here are reported with code 3104, URL or title errors below with 3105,
            // so listeners can tell which stage failed.
            metaData = new MetaParser(meta);
            tech = selectTech(metaData);
            mediaState.mediaInfo = RequestUtils.createMediaInfo(meta, mediaState.initParams);
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException | FetchException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            ErrorDescription errorDescription = toErrorDescription(e, 3104);
            handler.post(() -> {
                if (mediaState != null) {
                    for (PlaybackEventListener listener : playbackListeners) {
                        listener.onLoadError(mediaState.initParams, errorDescription);
                    }
                }
            });
            return;
        }
        // No format this player can send (see selectTech), so the load ends with an error and the
        // receiver is never contacted.
        if (tech == null) {
            Log.e(TAG, "not supported");
            handler.post(() -> {
                if (mediaState != null) {
                    for (PlaybackEventListener listener : playbackListeners) {
                        listener.onLoadError(mediaState.initParams, new ErrorDescription(1220, "no supported media delivery format available", -1));
                    }
                }
            });
            return;
        }

        try {
            // Reads metaData, which the parse above has just set.
            Pair<String, String> urls = resolveDeliveryUrls(tech, mediaState.initParams);
            defaultUrl = urls.first;
            licenseServerUrl = urls.second;
            title = metaData.getTitle();
            thumbnails = metaData.getPosterUrls();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            ErrorDescription errorDescription = toErrorDescription(e, 3105);
            handler.post(() -> {
                if (mediaState != null) {
                    for (PlaybackEventListener listener : playbackListeners) {
                        listener.onLoadError(mediaState.initParams, errorDescription);
                    }
                }
            });
            return;
        }

        // Created before the try block so that a failure partway keeps whatever tracks were
        // already added, and the load still goes ahead.
        castSubtitleTracks = new ArrayList<>();
        try {
            playerOptions = metaData.createPlayerOption(mediaState.initParams.mediaId, mediaState.initParams.configMap);

            captions = new ArrayList<>();
            metaData.fillCaptions(captions);
            String preferredCaptionsLanguage = mediaState.initParams.preferredCaptionsLanguage;
            Caption defaultCaption = null;
            if (preferredCaptionsLanguage == null) {
                // The default caption is looked up only when no language is preferred; a preferred
                // language is matched against each caption's language code below.
                defaultCaption = VdoUtils.getDefaultCaption((Context) null, captions);
            }
            // IDs start at 1 and step by 2 (1, 3, 5, …), so 0 can never be a real ID and serves as
            // "none selected".
            int trackId = 1;
            long selectedTrackId = 0;
            MediaTrack track;
            for (Caption sc : captions) {
                // Later matches overwrite earlier ones. With three captions where only the second
                // matches, the IDs are 1, 3 and 5 and the selected ID is 3.
                if (preferredCaptionsLanguage != null && preferredCaptionsLanguage.equals(sc.getLang())) {
                    selectedTrackId = trackId;
                } else if (sc.equals(defaultCaption)) {
                    selectedTrackId = trackId;
                }
                track = new MediaTrack.Builder(trackId, MediaTrack.TYPE_TEXT)
                        .setName(sc.getLabel())
                        .setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                        .setContentId(sc.getUrl())
                        .setLanguage(sc.getLang()).build();
                castSubtitleTracks.add(track);
                trackId += 2;
            }

            // No match leaves 0, which becomes null active track IDs, so the receiver starts with
            // captions off.
            if (selectedTrackId == 0) {
                selectedTrackIds = null;
            } else {
                selectedTrackIds = new long[] { selectedTrackId };
            }
            this.playerOptions = playerOptions;
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            this.playerOptions = new PlayerOption();
        }

        titleLiveData.setValue(title);

        // The playbackInfo and raw meta go into custom data, where joinSession and
        // syncPlaybackInfoMatch read them back from the receiver.
        final MediaInfo castMediaInfo = buildMediaInfo(defaultUrl, licenseServerUrl, tech, title, thumbnails, mediaState.initParams.playbackInfo, meta, castSubtitleTracks);
        // Resume position and autoplay come straight from the init params; the chosen caption
        // track is activated at load time.
        MediaLoadRequestData mediaLoadRequestData = new MediaLoadRequestData.Builder()
                .setMediaInfo(castMediaInfo)
                .setActiveTrackIds(selectedTrackIds)
                .setCurrentTime(mediaState.initParams.resumeTimeMs)
                .setAutoplay(mediaState.initParams.autoplay).build();
        remoteClient.load(mediaLoadRequestData);
    }



    /**
     * Prefers the receiver's estimated position; without a session it falls back to the last
     * progress callback value, then to 0.
     */
    @Override
    public long getCurrentTime() {
        if (guard != null) guard.recordCaller();
        return remoteClient != null ? remoteClient.getApproximateStreamPosition() :
                mediaState != null ? mediaState.positionMs : 0L;
    }

    @Override
    public long getBufferedTime() {
        if (guard != null) guard.recordCaller();
        // buffered position is reported as the current position
        return getCurrentTime();
    }

    /**
     * Same fallback order as getCurrentTime, using the duration from the last progress callback.
     */
    @Override
    public long getDuration() {
        if (guard != null) guard.recordCaller();
        return remoteClient != null ? remoteClient.getStreamDuration() :
                mediaState != null ? mediaState.durationMs : 0L;
    }

    /**
     * Speed control is not offered: the setter ignores its value and the getter always reports
     * 1.0.
     */
    @Override
    public boolean isSpeedControlSupported() {
        if (guard != null) guard.recordCaller();
        return false;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (guard != null) guard.recordCaller();
    }

    @Override
    public float getPlaybackSpeed() {
        if (guard != null) guard.recordCaller();
        return 1.0f;
    }

    /**
     * Detaches from the session manager and the current client, and cancels any meta fetch.
     */
    @Override
    public void release() {
        if (guard != null) guard.recordCaller();
        castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        if (remoteClient != null) {
            remoteClient.unregisterCallback(sessionListener);
            remoteClient.removeProgressListener(sessionListener);
        }
        sessionListener = null;
        sessionAvailabilityListenerRef = null;
        if (metaRequest != null) {
            metaRequest.cancel();
            metaRequest = null;
        }
        // With mediaState null, metaCallback rejects late replies, since its identity check fails
        // for any non-null tag.
        mediaState = null;
    }

    /**
     * Seeks only when the receiver has reported a media status; otherwise the call is dropped.
     */
    @Override
    public void seekTo(long timeInMillis) {
        if (guard != null) guard.recordCaller();
        if (getMediaStatus() != null) {
            remoteClient.seek(new MediaSeekOptions.Builder()
                    .setPosition(timeInMillis)
                    .build());
        }
    }

    @Override
    public void seekToDefaultPosition() {
        // not supported
    }

    @Override
    public void addPlaybackEventListener(@NonNull PlaybackEventListener listener) {
        if (guard != null) guard.recordCaller();
        playbackListeners.add(listener);
    }

    @Override
    public void removePlaybackEventListener(@NonNull PlaybackEventListener listener) {
        if (guard != null) guard.recordCaller();
        playbackListeners.remove(listener);
    }

    @Override
    public void stop() {
        if (guard != null) guard.recordCaller();
        // Setting idle first means the receiver's later idle status is not turned into an ended
        // event by updateInternalState, which treats idle after buffering or ready as ended.
        playbackState = 1; // idle
        if (remoteClient != null) {
            remoteClient.stop();
        }
    }

    @Override
    public void retry() {
    }


    @Override
    public void setAutoResumeCallback(AutoResumeCallback autoResumeCb) {
        // not supported
    }

    /**
     * Track listing and selection are not supported for the remote player: both getters return
     * empty arrays and the setter ignores its input.
     */
    @Override
    public Track[] getAvailableTracks() {
        if (guard != null) guard.recordCaller();
        return new Track[] {};
    }

    @Override
    public Track[] getSelectedTracks() {
        if (guard != null) guard.recordCaller();
        return new Track[] {};
    }

    @Override
    public void setSelectedTracks(Track[] tracks) {
        if (guard != null) guard.recordCaller();
    }

    @Override
    public boolean isAdaptive() {
        if (guard != null) guard.recordCaller();
        return false;
    }

    /**
     * The MediaInfo built from meta for the current load; null before any load succeeds or after
     * release().
     */
    @Override
    public com.ralronia.aegis.media.MediaInfo getCurrentMedia() {
        if (guard != null) guard.recordCaller();
        return mediaState != null ? mediaState.mediaInfo : null;
    }

    @Override
    public Object getPlaybackProperty(String key) {
        if (guard != null) guard.recordCaller();
        return null;
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        return false;
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return false;
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        return false;
    }

    @Override
    public long getCurrentLiveOffset() {
        return 0;
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return 0;
    }

    @Override
    public VdoTimeLine getCurrentTimeline() {
        return null;
    }

    @Override
    public void searchInSelectedSubtitle(@NonNull String searchQuery, @NonNull SubtitleSearchListener searchListener) {
        // not supported
    }

    /**
     * Defaults until onMetaReceived stores options parsed from meta.
     */
    @NonNull
    @Override
    public PlayerOption getPlayerOptions() {
        return playerOptions;
    }

    /**
     * Checks if play session is currently available to control from current app.
     * @return true if cast session is available, false otherwise
     */
    public boolean isCastSessionAvailable() {
        if (guard != null) guard.recordCaller();
        return remoteClient != null;
    }

    /**
     * Sets a cast session availability listener, held by a weak reference.
     * @param sessionAvailabilityListener listener to set
     */
    public void setSessionAvailabilityListenerWeakRef(@Nullable CastSessionAvailabilityListener sessionAvailabilityListener) {
        if (guard != null) guard.recordCaller();
        // Passing null still stores a reference; its get() is then null, so no availability
        // callbacks are delivered.
        sessionAvailabilityListenerRef = new WeakReference<>(sessionAvailabilityListener);
    }

    /**
     * Rejoin a currently running cast session and load a video on it.
     * Will succeed if the receiver is playing the video identified by given {@code initParams}
     * @param initParams video params to load
     * @return true join was initiated, false for failure
     */
    public boolean joinSession(@NonNull VdoInitParams initParams) {
        // Takes over a receiver that is already playing the same video, skipping the meta fetch by
        // reusing the meta in the receiver's custom data.
        if (guard != null) guard.recordCaller();
        if (remoteClient != null) {
            boolean canJoin;
            String receiverPlaybackInfo = null;
            String receiverMeta = null;
            if (remoteClient.hasMediaSession() && remoteClient.getMediaInfo() != null) {
                JSONObject mediaInfoJson = remoteClient.getMediaInfo().getCustomData();
                // optString gives an empty string for a missing key, so a receiver without our
                // custom data never matches a real playbackInfo.
                receiverPlaybackInfo = mediaInfoJson != null ?  mediaInfoJson.optString("playbackInfo") : null;
                receiverMeta = mediaInfoJson != null ? mediaInfoJson.optString("meta") : null;
                // Only an exact playbackInfo match lets the join go ahead; a different video on
                // the receiver makes it return false and change nothing.
                canJoin = initParams.playbackInfo.equals(receiverPlaybackInfo);
            } else {
                canJoin = false;
            }
            if (canJoin) {
                // Returns true once loadMedia has been started; errors in it are reported later to
                // listeners through onLoadError.
                loadMedia(initParams, receiverMeta);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Gets whether video is playing on current cast session.
     * @return true if video is playing in current session, false if not (or cast session is not available)
     */
    public boolean isVideoPlaying() {
        // Counts any media session as playing, paused and buffering included, unless the receiver
        // is idle because the media finished.
        if (remoteClient != null) {
            if(remoteClient.hasMediaSession()) {
                if(remoteClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE
                        && remoteClient.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED)
                    return false;
                else
                    return true;
            } else {
                // Not playing
                return false;
            }
        }
        // Not playing
        return false;
    }


    /**
     * Per-load record that also serves as the identity token for the meta fetch.
     */
    private static final class MediaState {
        long durationMs;
        long positionMs;
        final VdoInitParams initParams;
        /**
         * Set once onLoaded has fired, so a load is reported only once across repeated status
         * updates.
         */
        boolean loaded;
        com.ralronia.aegis.media.MediaInfo mediaInfo;
        MediaState(VdoInitParams initParams) {
            this.initParams = initParams;
        }
    }

    // helpers for MediaInfo conversion


    private static String selectTech(MetaParser meta) {
        // Scans formats in the meta's own order of preference and returns the first usable one;
        // for example ["dash","hlse"] with no DASH license servers yields "hlse", and an empty or
        // unknown list yields null.
        String[] supportedTech = meta.getTechNames();
        Log.d(TAG, Arrays.toString(supportedTech));
        for (String tech: supportedTech) {
            // select first supported, in order of preference of meta params
            if ("dash".equals(tech)) {
                // DASH only if license servers are configured
                if (!meta.getDashLicenseServers().isEmpty()) {
                    return "dash";
                }
            } else if ("hlse".equals(tech)) {
                return "hlse";
            }
        }
        return null;
    }

    /**
     * Returns (manifest URL, license URL); the license URL is null for hlse, so buildMediaInfo
     * then leaves licenseUrl out of custom data.
     */
    private Pair<String, String> resolveDeliveryUrls(String tech, VdoInitParams initParams) {
        String licenseServerUrl = null;
        String defaultUrl = null;
        if ("dash".equals(tech)) {
            // Puts the encoded init params into the license server list as the auth token, so the
            // receiver can request licences for this viewer.
            String licenseServer = RequestUtils.replaceAuthToken(metaData.getDashLicenseServers(), RequestUtils.encodeInitParams(initParams));
            defaultUrl = metaData.getDashManifest();
            licenseServerUrl = licenseServer;
        } else if ("hlse".equals(tech)) {
            defaultUrl = metaData.getH6Manifest();
        } else {
            throw new IllegalArgumentException();
        }
        return Pair.create(defaultUrl, licenseServerUrl);
    }

    // helpers for remote client state monitoring

    // maps the remote player state to idle (1), buffering (2) or ready (3)
    private static int toPlayerState(@NonNull RemoteMediaClient client) {
        switch (client.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_PLAYING: case MediaStatus.PLAYER_STATE_PAUSED:
                return 3;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                return 2;
            // Idle, unknown and any unexpected value all count as idle; updateInternalState may
            // then turn this into ended.
            case MediaStatus.PLAYER_STATE_IDLE:
            case MediaStatus.PLAYER_STATE_UNKNOWN:
            default:
                return 1;
        }
    }

    // helpers for MediaInfo/request construction

    private static MediaInfo buildMediaInfo(String defaultUrl, @Nullable String licenseUrl, String tech, String title, String[] thumbnails, String playbackInfo, String meta, List<MediaTrack> subtitleTracks) {
        // Packs everything the receiver needs into one Cast MediaInfo; the custom data carries
        // playbackInfo, meta and, for DASH, the license URL.
        JSONObject customData = new JSONObject();
        String supportedContentType;
        try {
            customData.put("playbackInfo", playbackInfo);
            customData.put("meta", meta);

            if (licenseUrl != null) {
                customData.put("licenseUrl", licenseUrl);
            }
        } catch (JSONException e) {
            // ignore
        }

        // The content type follows the chosen format; any other format throws, though
        // onMetaReceived passes only dash or hlse.
        if ("dash".equals(tech)) {
            supportedContentType = "application/dash+xml";
        } else if ("hlse".equals(tech)) {
            supportedContentType = "application/x-mpegURL";
        } else {
            throw new IllegalArgumentException();
        }

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        // Only the first poster URL is used as the image; with none, the metadata has no image.
        if (thumbnails != null && thumbnails.length > 0) {
            movieMetadata.addImage(new WebImage(Uri.parse(thumbnails[0])));
        }
        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        return new MediaInfo.Builder(defaultUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(supportedContentType)
                .setMediaTracks(subtitleTracks)
                .setMetadata(movieMetadata)
                .setCustomData(customData)
                .build();
    }

    /**
     * Keeps the exception's message when it has one, else a fixed fallback text; the HTTP status
     * is -1 because no response status applies.
     */
    private static ErrorDescription toErrorDescription(Exception e, int metaErrorCode) {
        String message = e.getMessage();
        if (message == null || message.length() == 0) {
            message = "meta data in bad format";
        }
        return new ErrorDescription(metaErrorCode, message, -1);
    }

    /**
     * Runs on construction, on each new client and on every receiver status update; it derives
     * loaded, ended and playWhenReady and notifies listeners only on change.
     */
    public void updateInternalState(){
        if (remoteClient == null) {
            return;
        }
        int newPlaybackState;
        int remotePlayerState = remoteClient.getPlayerState();
        // onLoaded fires on the first status where the receiver is playing or paused for this
        // MediaState, which covers both a fresh load and a join.
        if (mediaState != null && !mediaState.loaded && (remotePlayerState == MediaStatus.PLAYER_STATE_PAUSED || remotePlayerState == MediaStatus.PLAYER_STATE_PLAYING)) {
            for (PlaybackEventListener listener : playbackListeners) {
                listener.onLoaded(mediaState.initParams);
            }
            mediaState.loaded = true;
        }
        // For example a receiver moving from playing (3) to idle gives 1 here, which the next step
        // turns into ended (4).
        newPlaybackState = toPlayerState(remoteClient);
        // idle after buffering or ready means the media ended (4)
        if (newPlaybackState == STATE_IDLE && (playbackState == STATE_BUFFERING || playbackState == STATE_READY)) {
            newPlaybackState = STATE_ENDED;
        }
        // Fires whenever the derived state is ended, including the same ended status arriving
        // again.
        if (mediaState != null && newPlaybackState == STATE_ENDED) {
            for (PlaybackEventListener listener : playbackListeners) {
                listener.onMediaEnded(mediaState.initParams);
            }
        }
        boolean changedPlayWhenReady = false;
        // Paused means not playWhenReady; buffering and playing both count as wanting to play.
        boolean newPlayWhenReady = !remoteClient.isPaused();
        if (playWhenReady != newPlayWhenReady) {
            changedPlayWhenReady = true;
            playWhenReady = newPlayWhenReady;
        }
        boolean changedPlaybackState = false;
        if (newPlaybackState != this.playbackState) {
            changedPlaybackState = true;
            this.playbackState = newPlaybackState;
        }
        // A single onPlayerStateChanged covers a change to either value, and it carries both
        // current values.
        if (changedPlaybackState || changedPlayWhenReady) {
            for (PlaybackEventListener listener : playbackListeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }
        // Runs after the state events so the match flag reflects this same status update.
        syncPlaybackInfoMatch();
    }

    /**
     * Publishes whether the receiver's media belongs to the current load; nothing is published
     * without a media session or without a current load.
     */
    void syncPlaybackInfoMatch() {
        if (remoteClient == null || !remoteClient.hasMediaSession() || remoteClient.getMediaInfo() == null) {
            return;
        }
        JSONObject mediaInfoJsn = remoteClient.getMediaInfo().getCustomData();
        String receiverPlaybackInfo = mediaInfoJsn != null ? mediaInfoJsn.optString("playbackInfo") : null;
        if (mediaState!=null){
            playbackInfoMatchLiveData.setValue( mediaState.initParams.playbackInfo.equals(receiverPlaybackInfo));
        }
    }

    // live events
    public MutableLiveData<String> getTitle() {
        return titleLiveData;
    }

    // async event listeners

    private final AsyncRequest.Listener metaCallback = new AsyncRequest.Listener() {

        @Override
        public void onSuccess(@NonNull Object object, int statusCode, @Nullable String meta) {
            // Drop responses for a request that is no longer current: each load replaces
            // mediaState, so only the MediaState instance passed to load() matches. Also drop
            // them once the session has gone, because onMetaReceived sends a load through
            // remoteClient.
            if (mediaState != object || remoteClient == null) {
                return;
            }
            onMetaReceived(meta);
        }

        // Maps a failed meta fetch to an error code: 4xx uses any code and message parsed from the
        // body, 5xx uses 5123, an IOException without a status uses 5124, and anything else 5120.
        @Override
        public void onFailure(@NonNull Object object, int statusCode, @Nullable String errorData, @Nullable Throwable error) {
            // Same identity check as onSuccess: failures from a replaced or released load are
            // ignored.
            if (mediaState != object) {
                return;
            }
            Log.e(TAG, "not received " + (error != null ? error.toString() : ""));
            VdoInitParams otpData = ((MediaState) object).initParams;
            String errorMsg = "error getting meta data";
            int errorCode;
            if (statusCode>=400 && statusCode<500) {
                Pair<Integer, String> codeAndMessage = VdoUtils.parseErrorCodeAndMessage(errorData);
                // Fallback when the body carries no code: 404 gives 5135 and any other 4xx gives
                // 5122, each with the default message unless the body has one.
                errorCode = statusCode == 404 ? 5135 : 5122;
                if  (codeAndMessage.first!=null){
                    errorCode = codeAndMessage.first;
                }
                if (codeAndMessage.second!=null){
                    errorMsg = codeAndMessage.second;
                }
            } else if (statusCode>=500 && statusCode<600) {
                errorCode = 5123;
            }else if (error instanceof IOException){
                errorCode = 5124;
            } else {
                errorCode = 5120;
            }
            ErrorDescription errorDescription = new ErrorDescription(errorCode, errorMsg, statusCode);
            // Reports with the failed request's own init params, read from the tag rather than
            // from the field.
            handler.post(() -> {
                for (VdoPlayer.PlaybackEventListener listener : playbackListeners) {
                    listener.onLoadError(otpData, errorDescription);
                }
            });
        }
    };

    /**
     * Keeps remoteClient in step with the session's lifecycle and turns receiver status and
     * progress into player events.
     */
    private final class CastSessionListener extends RemoteMediaClient.Callback implements SessionManagerListener, RemoteMediaClient.ProgressListener {

        public void sessionStarting(CastSession castSession) {
        }

        public void sessionStarted(CastSession castSession, String s) {
            // A new session's client replaces the old one, which also registers for status and
            // progress.
            setRemoteClient(castSession.getRemoteMediaClient());
        }

        public void sessionStartFailed(CastSession castSession, int i) {
            Log.e("CastVdoPlayer", "Session start failed. Error code " + i);
        }

        public void sessionResuming(CastSession castSession, String s) {
        }

        public void sessionResumed(CastSession castSession, boolean wasSuspended) {
            setRemoteClient(castSession.getRemoteMediaClient());
        }

        public void sessionEnding(CastSession castSession) {
            Log.e("CastVdoPlayer", "Session Ended " + castSession.getSessionId());
        }

        public void sessionEnded(CastSession castSession, int i) {
            Log.e("CastVdoPlayer", "Session Ended " + castSession.getSessionId());
            // Ending or suspending a session drops the client, so later commands do nothing and
            // listeners hear that the session is unavailable.
            setRemoteClient(null);
        }

        public void sessionResumeFailed(CastSession castSession, int i) {
            Log.e("CastVdoPlayer", "Session resume failed. Error code " + i);
        }

        public void sessionSuspended(CastSession castSession, int i) {
            setRemoteClient(null);
        }

        @Override
        public void onStatusUpdated() {
            // Every status change from the receiver drives the state sync.
            updateInternalState();
        }

        @Override
        public void onMetadataUpdated() {
            // do nothing
        }

        @Override
        public void onQueueStatusUpdated() {
            // do nothing
        }

        @Override
        public void onPreloadStatusUpdated() {
            // do nothing
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            // do nothing
        }

        @Override
        public void onAdBreakStatusUpdated() {
            // do nothing
        }

        /**
         * Caches the values for the fallbacks in getCurrentTime and getDuration, and forwards the
         * position as progress; before any load nothing is stored or sent.
         */
        @Override
        public void onProgressUpdated(long positionMs, long durationMs) {
            if (mediaState != null) {
                mediaState.positionMs = positionMs;
                mediaState.durationMs = durationMs;
                for (VdoPlayer.PlaybackEventListener listener : playbackListeners) {
                    listener.onProgress(positionMs);
                }
            }
        }

        /**
         * The listener is registered for CastSession only, so the framework hands these callbacks
         * CastSession objects and the casts below hold.
         */
        @Override
        public void onSessionSuspended(Session session, int i) {
            sessionSuspended((CastSession) session, i);
        }

        @Override
        public void onSessionStarting(Session session) {
            sessionStarting((CastSession) session);
        }

        @Override
        public void onSessionStarted(Session session, String s) {
            sessionStarted((CastSession) session, s);
        }

        @Override
        public void onSessionStartFailed(Session session, int i) {
            sessionStartFailed((CastSession) session, i);
        }

        @Override
        public void onSessionResuming(Session session, String s) {
            sessionResuming((CastSession) session, s);
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            sessionResumed((CastSession) session, wasSuspended);
        }

        @Override
        public void onSessionResumeFailed(Session session, int i) {
            sessionResumeFailed((CastSession) session, i);
        }

        @Override
        public void onSessionEnding(Session session) {
            sessionEnding((CastSession) session);
        }

        @Override
        public void onSessionEnded(Session session, int i) {
            sessionEnded((CastSession) session, i);
        }
    }
}
