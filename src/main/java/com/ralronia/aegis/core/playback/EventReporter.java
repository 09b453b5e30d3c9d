/*
 * Forwards playback events, metrics and errors to a Session2, mostly as small JSON strings. Every
 * helper is static, and most do nothing when the session is null. Most helpers call
 * session.addMetric with an event name and a JSON text. Errors split into muted ones, sent through
 * addErrorEvent with just their code, and others, sent through addEventData with a summary from
 * buildErrorJson. Several helpers let JSONException reach the caller, while reportTags,
 * reportDrmSession and reportMetaFailed swallow their exceptions.
 */
package com.ralronia.aegis.core.playback;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.PlaybackStats;

import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.device.Session2;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.media.Track;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class EventReporter {

    /**
     * The checks run in order, so an ended player reports 3 even if isPlaying is true. With no
     * exception the result is always -1, and any other non-ended, non-playing state gives 2.
     */
    static int resolveStatus(boolean exception, int playbackState, boolean isPlaying) {
        if (!exception)
            return -1;
        else if (playbackState == Player.STATE_ENDED)
            return 3;
        else if (isPlaying)
            return 1;
        else
            return 2;
    }

    static void reportGotMeta(Session2 session, String json) {
        if (session != null) {
            session.addMetric("gotMeta", json);
        }
    }

    static void reportInvalidMeta(Session2 session, String reason) {
        if (session != null) {
            session.addMetric("invalidMeta", reason);
        }
    }

    static void reportEvent(Session2 session, String eventType, String message, int count, String[] extras) throws JSONException {
        if (session != null) {
            // The count and extras array are handed to addTrackInfo unchanged.
            session.addTrackInfo(eventType, message, count, extras);
        }
    }

    static void reportAlert(Session2 session, String url) {
        if (session != null) {
            session.setMediaUrl(url);
        }
    }

    static void reportTags(Session2 session, String json) {
        if (session != null) {
            try {
                JSONObject tagObject = new JSONObject(json);
                // A missing key leaves userId or the tag array null instead of throwing.
                String userId = tagObject.has("userId") ? tagObject.getString("userId") : null;
                JSONArray tagArray = tagObject.has("tags") ? tagObject.getJSONArray("tags") : null;

                int length = (tagArray != null) ? tagArray.length() : 0;
                // An empty or absent tag list passes null to addEventParams, not a zero-length
                // array; for {"tags":["a","b"]} the array holds "a" and "b".
                String[] tags = (length > 0) ? new String[length] : null;
                if (tags != null) {
                    for (int i = 0; i < length; i++) {
                        tags[i] = tagArray.getString(i);
                    }
                }
                session.addEventParams(userId, tags);
            } catch (JSONException ignored) {
            }
            // This runs even when parsing failed, so the raw tag text is recorded whenever the
            // session is non-null.
            session.addMetric("tags", json);
        }
    }


    static void reportVideoSize(Session2 session, int  width , int height, float pr) throws JSONException {
        if(session!=null) {
            JSONObject object = new JSONObject();
            object.put("w", width);
            object.put("h", height);
            object.put("pr", pr);
            // Width, height and pr are sent together as one vsize JSON text.
            session.addMetric("vsize", object.toString());
        }
    }

    static void reportLoaded(Session2 session, boolean newSession) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("newSession", newSession);
        session.addMetric("loaded", obj.toString());
    }

    static void reportBuffering(Session2 session, boolean enabled) {
        if (session != null) {
            String event = enabled ? "bufferStart" : "bufferStop";
            // Buffering goes through reportErrorClass, so the event carries only its name,
            // bufferStart or bufferStop, with a null value.
            reportErrorClass(session, event);
        }
    }

    static void reportSeek(Session2 session, boolean isStart, int target) throws JSONException {
        if (session != null) {
            JSONObject obj = new JSONObject();
            obj.put("target", target);
            // Start and completion share the same target field, and only the metric name differs.
            String event = isStart ? "seekStart" : "seekComplete";
            session.addMetric(event, obj.toString());
        }
    }

    static void reportObject(Session2 session, JSONObject json) {
        if (session != null) {
            session.addSessionInfo(json);
        }
    }

    static void reportArray(Session2 session, JSONArray json) {
        if (session != null) {
            session.addBeats(json);
        }
    }

    static void reportJsonObject(Session2 session, JSONObject json) {
        if (session != null) {
            session.addEvent(json);
        }
    }

    static void reportDuration(Session2 session, long duration) {
        if (session != null) {
            session.setPlayerTime(duration);
        }
    }

    static void reportTime(Session2 session, long time) {
        if (session != null) {
            session.setPosition(time);
        }
    }


    static void reportLicenseDuration(Session2 session, long license, long playback) throws JSONException {
        if (session != null) {
            JSONObject obj = new JSONObject();
            // License and playback durations are stored side by side under licenseDuration.
            obj.put("license", license);
            obj.put("playback", playback);
            session.addMetric("licenseDuration", obj.toString());
        }
    }

    static void reportAcdc(Session2 session, JSONArray cdc) throws JSONException {
        if (session != null) {
            JSONObject obj = new JSONObject();
            obj.put("cdc", cdc);
            session.addMetric("acdc", obj.toString());
        }
    }

    static void reportVcdc(Session2 session, String cdc) throws JSONException {
        if (session != null) {
            JSONObject obj = new JSONObject();
            obj.put("cdc", cdc);
            session.addMetric("vcdc", obj.toString());
        }
    }

    static void reportPlaybackStats(Session2 session, PlaybackStats stats) throws JSONException {
        if (session != null && stats != null) {
            JSONObject obj = new JSONObject();
            // Rates are rounded to two decimals through PlayerUtils before being stored.
            obj.put("droppedFramesRate", PlayerUtils.INSTANCE.roundToTwoDecimals(stats.getDroppedFramesRate()));
            obj.put("audioUnderrunRate", PlayerUtils.INSTANCE.roundToTwoDecimals(stats.getAudioUnderrunRate()));
            obj.put("rebufferCount", stats.totalRebufferCount);
            obj.put("rebufferRate", PlayerUtils.INSTANCE.roundToTwoDecimals(stats.getRebufferRate()));
            obj.put("rebufferTimeRatio", PlayerUtils.INSTANCE.roundToTwoDecimals(stats.getRebufferTimeRatio()));
            // Each optional figure is left out when the stats report it unset, so the trace holds
            // only measured values.
            if (stats.maxRebufferTimeMs != C.TIME_UNSET)
                obj.put("maxRebufferTime", stats.maxRebufferTimeMs);
            // Mean bandwidth, when known, is divided by 1000 before storing, so 2500000 becomes
            // 2500.
            if (stats.getMeanBandwidth() != C.LENGTH_UNSET)
                obj.put("meanBandwidth", stats.getMeanBandwidth() / 1000);
            if (stats.totalValidJoinTimeMs != C.TIME_UNSET)
                obj.put("joinTime", stats.totalValidJoinTimeMs);
            if (stats.getMeanSeekTimeMs() != C.TIME_UNSET)
                obj.put("meanSeekTime", stats.getMeanSeekTimeMs());

            session.addTrace(obj);
        }
    }

    static void reportTrackChange(Session2 session, Track[] tracks) throws JSONException {
        if (session != null) {
            JSONArray trackInfoArray = new JSONArray();
            // Builds one JSON object per track, keeping the order of the input array.
            for (Track track : tracks) {
                JSONObject obj = new JSONObject();
                obj.put("type", track.type);
                obj.put("codec", track.codec);
                obj.put("height", track.height);
                obj.put("width", track.width);
                obj.put("mimeType", track.mimeType);
                obj.put("bitrate", track.bitrate);
                trackInfoArray.put(obj);
            }
            session.addMetric("trackChange", trackInfoArray.toString());
        }
    }

    static void reportLoadError(Session2 session, String errorClass, String errorType, LoadError error) throws JSONException {
        if (session != null) {
            JSONObject obj = new JSONObject();
            obj.put("name", error.detail.name);
            obj.put("errorCode", error.code);
            obj.put("errorClass", errorClass);
            obj.put("network", errorType);
            obj.put("statusCode", error.detail.errorCode);
            obj.put("url", error.detail.url);
            // The response body passes through VdoUtils.safeSubstring with a limit of 1000 before
            // being stored.
            obj.put("response", VdoUtils.safeSubstring(error.detail.response, 1000));
            // Muted errors are logged with only their code under "mutedError". Others carry the
            // buildErrorJson summary and are tagged "loadError".
            if (error.detail.muted) {
                session.addErrorEvent(getErrorCode(error), "mutedError", obj.toString());
            } else {
                session.addEventData(buildErrorJson(error), "loadError", obj.toString());
            }
        }
    }

    static void reportError(Session2 session, String errorClass, String errorType, LoadError error) throws JSONException {
        if (session != null) {
            JSONObject obj = new JSONObject();
            obj.put("name", error.detail.name);
            obj.put("errorCode", error.code);
            obj.put("errorClass", errorClass);
            obj.put("network", errorType);
            obj.put("statusCode", error.detail.errorCode);
            obj.put("url", error.detail.url);
            obj.put("response", VdoUtils.safeSubstring(error.detail.response, 1000));
            // Unlike reportLoadError, this record adds the header text and a shortened
            // urlResponse, and non-muted entries are tagged "error".
            obj.put("header", error.detail.headers);
            obj.put("urlResponse", VdoUtils.safeSubstring(error.detail.urlResponse, 1000));
            if (error.detail.muted) {
                session.addErrorEvent(getErrorCode(error), "mutedError", obj.toString());
            } else {
                session.addEventData(buildErrorJson(error), "error", obj.toString());
            }
        }
    }

    static void reportErrorClass(Session2 session, String errorClass) {
        if (session != null) {
            // Only the name is recorded; the metric value is null.
            session.addMetric(errorClass, null);
        }
    }

    /**
     * Summary attached to non-muted errors. The RalroNia code is stored under the key "vdo".
     */
    private static JSONObject buildErrorJson(LoadError error) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("hasError", true);
        obj.put("message", error.message);
        obj.put("vdo", error.code);
        return obj;
    }

    /**
     * Boxes the code into an Integer for addErrorEvent.
     */
    private static Integer getErrorCode(LoadError error) {
        return error.code;
    }

    static void reportDrmSession(Session2 session, String drmEvent) {
        // Any exception, including one from JSON building, is dropped, so this helper never throws
        // to its caller.
        try {
            if (session != null) {
                JSONObject obj = new JSONObject();
                obj.put("State", drmEvent);
                session.addMetric("DrmSession", obj.toString());
            }
        } catch (Exception ignored) {
        }
    }

    static void reportLocal(Session2 session, String eventType) {
        if (session != null) {
            session.setAppInfo(eventType);
        }
    }

    static void reportRemote(Session2 session, String response) {
        if (session != null) {
            session.setMetaUrl(response);
        }
    }

    static void reportMetaFailed(Session2 session, JSONObject obj) {
        if (session != null) {
            try {
                // Exceptions here, including one from a null obj, are swallowed.
                session.addMetric("metaFailed", obj.toString());
            } catch (Exception ignored) {
            }
        }
    }

}
