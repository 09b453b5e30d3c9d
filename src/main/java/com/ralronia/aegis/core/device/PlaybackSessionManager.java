/*
 * Singleton store of playback sessions keyed by the pair of media id and offline flag, so one
 * media can hold an online and an offline session at once. Sessions are built through
 * SessionFactory, fetched by key, and finished and unregistered together.
 */
package com.ralronia.aegis.core.device;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ralronia.aegis.core.media.VdoUtils;

import java.util.concurrent.ConcurrentHashMap;

public class PlaybackSessionManager {
    private volatile static PlaybackSessionManager instance;

    ConcurrentHashMap sessions = new ConcurrentHashMap();

    private PlaybackSessionManager() {
    }

    /**
     * Double-checked locking; the volatile field makes the published instance visible to every
     * thread.
     */
    public static PlaybackSessionManager getInstance() {
        if (instance == null) {
            synchronized (PlaybackSessionManager.class) {
                if (instance == null) {
                    instance = new PlaybackSessionManager();
                }
            }
        }
        return instance;
    }

    public Session2 createSession(Context context, String mediaId, String otp, String playbackInfo, String theme, boolean isOffline, boolean streaming, String sdkSessionId) {
        Session2 session = null;
        // Offline playback is treated as non-adaptive. A failed construction is logged and returns
        // null without storing anything; creating again for the same key replaces the earlier
        // entry.
        boolean isAdaptive = !isOffline;

        try {
            session = SessionFactory.createSession(context, mediaId, playbackInfo, otp, isAdaptive, SessionFactory.getViewerId(context), theme, streaming, sdkSessionId);
            sessions.put(Pair.create(mediaId, isOffline), session);
        } catch (Session2.SessionException e) {
            VdoUtils.logError("PSManager", Log.getStackTraceString(e));
        }

        return session;
    }

    public Session2 getSession(String mediaId, boolean isOffline) {
        Pair key = Pair.create(mediaId, isOffline);
        if (sessions.containsKey(key))
            return (Session2) sessions.get(key);
        return null;
    }

    public void removeSession(Session2 session) {
        String mediaId = session.mediaId;
        session.finish();
        // Removes the entries for this mediaId that map to this session; ConcurrentHashMap allows
        // removal while iterating its key set.
        for (Object object : sessions.keySet()) {
            Pair pair = (Pair) object;
            if (((String) pair.first).equals(mediaId)) {
                // The two-argument remove drops an entry only if it still maps to this session,
                // leaving any newer session for the same key in place.
                sessions.remove(pair, session);
            }
        }
    }

    /**
     * Throwing here keeps the singleton from being copied.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
