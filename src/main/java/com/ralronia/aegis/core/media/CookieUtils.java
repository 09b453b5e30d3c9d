/*
 * Builds a Cookie request-header value for a URL from the process-wide default CookieManager. It
 * joins each stored cookie whose domain matches the URL's host and whose path is a prefix of the
 * URL's path.
 */
package com.ralronia.aegis.core.media;

import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;

public abstract class CookieUtils {
    public static String getCookieHeader(String url) {
        try {
            URI uri = new URI(url);
            CookieHandler cookieHandler = CookieHandler.getDefault();
            CookieManager cookieManager = (CookieManager) cookieHandler;
            // When no default handler is set, the cast yields null and an empty header is
            // returned.
            if (cookieManager == null) {
                return "";
            }
            String host = uri.getHost();
            String path = uri.getPath();
            // A URL with no path, such as a bare host, is treated as the root so cookies with path
            // "/" still match.
            if ("".equals(path)) {
                path = "/";
            }
            StringBuilder cookieHeader = new StringBuilder();
            for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
                String domain = cookie.getDomain();
                String cookiePath = (cookie.getPath() != null) ? cookie.getPath() : "/";
                // Cookies without a domain are skipped. The path test is a plain prefix check, so
                // cookie path "/api" matches both "/api/v1" and "/apiv2". Two matches give "a=1;
                // b=2".
                if (domain != null && HttpCookie.domainMatches(domain, host) && path.startsWith(cookiePath)) {
                    if (cookieHeader.length() > 0) {
                        cookieHeader.append("; ");
                    }
                    cookieHeader.append(cookie.getName()).append('=').append(cookie.getValue());
                }
            }
            return cookieHeader.toString();
        } catch (URISyntaxException exception) {
            Log.e("CookieUtils", Log.getStackTraceString(exception));
            return "";
        }
    }
}
