/*
 * Bridges OkHttp's cookie calls to a java.net CookieManager. Cookies from a response are turned
 * back into header strings and stored under the response URL. Cookies for a request are read back
 * as the manager's "Cookie" header and split into OkHttp cookies, one per pair. If the manager
 * throws, a save drops the cookies and a load returns no cookies.
 */
package com.ralronia.aegis.core.http;

import java.io.IOException;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Lets OkHttp keep its cookies in a java.net CookieManager, so they are shared with the other
 * HTTP stacks that use the same manager.
 */
public final class CookieJarAdapter implements CookieJar {
    private final CookieManager cookieManager;

    public CookieJarAdapter(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        List<String> setCookies = new ArrayList<>();
        for (Cookie cookie : cookies) {
            setCookies.add(cookie.toString());
        }
        try {
            // The manager gets a one-entry header map, so every cookie of the response is stored
            // in a single put under the request URI.
            cookieManager.put(url.uri(), Collections.singletonMap("Set-Cookie", setCookies));
        } catch (IOException ignored) {
            // the cookies are dropped
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        Map<String, List<String>> headers;
        try {
            // The empty map passes no request headers, so the returned header map comes only from
            // the manager's store.
            headers = cookieManager.get(url.uri(), Collections.emptyMap());
        } catch (IOException e) {
            return Collections.emptyList();
        }
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // Only "Cookie" headers carry pairs to parse; any other key is skipped, whatever its
            // case.
            if (!"Cookie".equalsIgnoreCase(entry.getKey())) continue;
            for (String header : entry.getValue()) {
                // each header holds "name=value" pairs separated by ';'
                for (String pair : header.split(";")) {
                    // Each trimmed pair is parsed against the request URL. For example, "a=1; b=2"
                    // gives "a=1" and "b=2". A pair that Cookie.parse rejects comes back null and
                    // is left out.
                    Cookie cookie = Cookie.parse(url, pair.trim());
                    if (cookie != null) {
                        cookies.add(cookie);
                    }
                }
            }
        }
        return cookies;
    }
}
