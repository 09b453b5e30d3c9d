/*
 * Holds one playback or network error and turns it into a JSON record. The public constructors all
 * chain to the private one, filling muted with false and headers and urlResponse with null where
 * they are not given. toString gives a shorter text form that leaves out the muted flag and the
 * two extra fields.
 */
package com.ralronia.aegis.core.playback;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {
    final String name;
    final int errorCode;
    final String url;
    final String response;
    final String headers;
    final String urlResponse;
    final boolean muted;

    public ErrorInfo(final String error, final int errorCode, final String url,
                     final String response) {
        this(error, errorCode, url, response, false);
    }

    public ErrorInfo(final String error, final int errorCode, final String url,
                     final String response, final boolean muted) {
        this(error, errorCode, url, response, muted, null, null);
    }

    public ErrorInfo(final String error, final int errorCode, final String url,
                     final String response, final String headers,
                     final String urlResponse) {
        this(error, errorCode, url, response, false, headers, urlResponse);
    }

    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    private ErrorInfo(final String error, final int errorCode, final String url,
                      final String response, final boolean muted,
                      final String headers, final String urlResponse) {

        name = error;
        this.errorCode = errorCode;
        // A null url or response is stored as "NA", so these two fields are never null, while
        // headers and urlResponse can stay null.
        this.url = (url != null) ? url : "NA";
        this.response = (response != null) ? response : "NA";
        this.muted = muted;
        this.headers = headers;
        this.urlResponse = urlResponse;
    }

    @Override
    public String toString() {
        return "name = " + name + ", statusCode = " + errorCode + ", url = " + url
                + ", response = " + response;
    }

    public JSONObject toJson() {
        final JSONObject record = new JSONObject();
        try {
            record.put("name", name);
            record.put("errorCode", errorCode);
            record.put("url", url);
            // The response text goes out under the key "desc", not "response".
            record.put("desc", response);
            record.put("isMuted", muted);
            // Headers and urlResponse are left out entirely when null or empty, so readers must
            // treat those keys as optional.
            if (headers != null && !headers.isEmpty()) {
                record.put("headers", headers);
            }
            if (urlResponse != null && !urlResponse.isEmpty()) {
                record.put("urlResponse", urlResponse);
            }
        } catch (final JSONException ignored) {
            // On a JSON failure an empty object is returned rather than a partly filled one.
            return new JSONObject();
        }
        return record;
    }
}
