/*
 * A mutable request description that BaseRequest reads directly through package-private fields.
 * Parameters live in a TreeMap so they iterate in key order, which the signing in BaseRequest
 * depends on. create checks the URL syntax once, and the method defaults to GET.
 */
package com.miui.zeus.utils.http;

import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * A request to send: its URL, method and parameters.
 */
public final class HttpRequest {

    public enum Method {
        GET, POST
    }

    final String url;
    Method method = Method.GET;
    final Map<String, String> params = new TreeMap<String, String>();

    private HttpRequest(String url) {
        this.url = url;
    }

    /**
     * Returns null when url can't be parsed.
     */
    public static HttpRequest create(String url) {
        try {
            // Built only to validate; a null or malformed url, or one with an unknown protocol,
            // yields null.
            new URL(url);
            return new HttpRequest(url);
        } catch (Exception e) {
            return null;
        }
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void addParam(String key, String value) {
        // A repeated key replaces the earlier value.
        params.put(key, value);
    }

    @Override
    public String toString() {
        return method + " " + url + " " + params;
    }
}
