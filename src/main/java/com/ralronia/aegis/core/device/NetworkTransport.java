/*
 * Async PUT returning a session id through a callback, a PATCH with no result, and shutdown.
 */
package com.ralronia.aegis.core.device;

interface NetworkTransport {
    void putAsync(String url, String body, SessionFactory.SessionCallback callback);
    void patchAsync(String url, String body);
    void close();
}
