/*
 * Receives the URL of a failed request and the exception raised.
 */
package com.ralronia.aegis.core.http;

public interface ErrorListener {
    void onError(String url, Exception e);
}
