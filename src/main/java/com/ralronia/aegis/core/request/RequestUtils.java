package com.ralronia.aegis.core.request;

import android.util.Base64;

import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.FetchException;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.player.VdoInitParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Utility methods applied to requests.
 */
public abstract class RequestUtils {
    /**
     * Replace auth token in a multi token capable url.
     *
     * @param url  with `:authToken` placeholder
     * @param token value of the token
     * @return url with the placeholder replaced, or the given url unchanged
     */
    public static String replaceAuthToken(String url, String token) {
        // String.replace substitutes every occurrence of the placeholder.
        if (url != null && token != null && url.contains(":authToken")) {
            url = url.replace(":authToken", token);
        }
        return url;
    }

    /**
     * Returns init params that can be transmitted over the network
     * NOTE: DO NOT change the implementation of this method!
     * @param params to serialize
     * @return Base64 encoded JSON String of serialized params
     */
    public static String encodeInitParams(VdoInitParams params) {
        // get token
        try {
            JSONObject json = new JSONObject();
            // A JWT goes under "token", any other value under "otp". A null token throws
            // IllegalArgumentException.
            if (params.token != null && VdoUtils.isJwtToken(params.token)) {
                json.put("token", params.token);
            } else if (params.token != null) {
                json.put("otp", params.token);
            } else {
                throw new IllegalArgumentException();
            }

            // A null playbackInfo removes the key instead of storing null.
            json.put("playbackInfo", params.playbackInfo);

            // The URL-safe alphabet with no line breaks lets the result sit in a URL. Padding is
            // kept.
            return Base64.encodeToString(
                    json.toString().getBytes("UTF-8"),
                    Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Throwable t) {
            // Checked exceptions such as JSONException leave unwrapped and undeclared.
            throw sneakyThrow(t);
        }
    }

    /**
     * Decodes a video Id from an encoded playbackInfo string.
     *
     * @param encodedPlaybackInfo Base64 encoded JSON playbackInfo.
     * @return video Id.
     * @throws IllegalArgumentException if playbackInfo string is null or empty.
     */
    public static String decodeVideoId(String encodedPlaybackInfo)
            throws UnsupportedEncodingException, JSONException {
        try {
            if (encodedPlaybackInfo == null || encodedPlaybackInfo.isEmpty()) {
                throw new IllegalArgumentException();
            }

            // Flag 0 decodes the standard Base64 alphabet.
            JSONObject payload = new JSONObject(
                    new String(Base64.decode(encodedPlaybackInfo, 0), "UTF-8"));

            // A missing "videoId" throws JSONException, which is rethrown as is.
            return payload.getString("videoId");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Create MediaInfo object from metadata
     * @param response from request
     * @param initParams initParams
     * @return MediaInfo object
     */
    public static MediaInfo createMediaInfo(String response, VdoInitParams initParams)
            throws UnsupportedEncodingException, JSONException, FetchException {
        String videoId = decodeVideoId(initParams.playbackInfo);

        MetaParser metaParser = new MetaParser(response);

        return new MediaInfo(1, videoId,
                metaParser.getTitle(),
                metaParser.getDescription(),
                metaParser.getDurationMillis());
    }

    // rethrows the given throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The generic cast is erased, so any Throwable is thrown unchanged. Callers write "throw
        // sneakyThrow(t)" only so the compiler sees the path end. The method never returns.
        throw (T) t;
    }
}
