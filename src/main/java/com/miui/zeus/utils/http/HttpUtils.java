/*
 * Opens an HttpURLConnection for a URL string and applies optional headers; no network access
 * happens yet, so callers can still set the method, timeouts and body. A malformed URL or a
 * non-HTTP scheme, which fails the cast, is logged and returned as null.
 */
package com.miui.zeus.utils.http;

import com.miui.zeus.logging.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Opens HTTP connections.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Returns null when the connection can't be opened.
     */
    public static HttpURLConnection openConnection(String url, Map<String, String> headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            return connection;
        } catch (Exception e) {
            Logger.exception("HttpUtils", "Open " + url + " exception", e);
            return null;
        }
    }
}
