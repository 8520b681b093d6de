/*
 * Drives one signed HTTP exchange. performRequest stores the context, asks the subclass for an
 * HttpRequest and adds appKey and an MD5 sign over the sorted parameters plus the secret. It sends
 * the parameters as a GET query or a form-encoded POST body. A 2xx body goes to the subclass's
 * createResponse. The subclass also names the request for the log tag. Transport problems surface
 * as IOException. A non-2xx code or a result without content comes back as an HttpResponse with a
 * null result.
 */
package com.miui.zeus.utils.http;

import android.content.Context;

import com.miui.zeus.logging.Logger;
import com.miui.zeus.utils.Md5Utils;
import com.miui.zeus.utils.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends the request that a subclass builds, signed with the app key and secret, and parses the
 * reply with createResponse.
 */
public abstract class BaseRequest {

    protected String url;
    protected Context context;

    public BaseRequest(String url) {
        this.url = url;
    }

    protected abstract HttpRequest buildRequest();

    protected abstract String getName();

    protected abstract BaseResponse createResponse(String response);

    protected String getLogTag() {
        // Example: a subclass whose getName returns Config logs under ConfigRequest.
        return getName() + "Request";
    }

    /**
     * Adds "appKey" and "sign", the MD5 of the sorted parameters followed by the secret. Throws on
     * I/O failure; a 2xx reply whose result has no content gives a null result.
     */
    @SuppressWarnings("unchecked")
    protected <T extends BaseResponse> HttpResponse<T> performRequest(Context context, String appKey,
            String appSecret) throws IOException {
        this.context = context;
        HttpRequest request = buildRequest();
        if (request == null) {
            throw new IOException("No request for " + url);
        }
        // Added before signing, so appKey is part of the signed text; sign is added only after its
        // value is computed, so it never covers itself.
        request.addParam("appKey", appKey);
        // The signed text is the key-sorted, URL-encoded query with the secret appended directly,
        // e.g. appKey=k&id=7 with secret s hashes appKey=k&id=7s.
        request.addParam("sign", Md5Utils.getMd5((encode(request.params) + appSecret)
                .getBytes(StandardCharsets.UTF_8)));
        // Encoded again now that sign is in the map; the TreeMap sorts sign among the other keys
        // by name, so it need not come last.
        String query = encode(request.params);
        boolean post = request.method == HttpRequest.Method.POST;
        // For GET the encoded parameters follow this.url after a question mark; for POST the URL
        // stays bare and the same string is sent as the body.
        HttpURLConnection connection = HttpUtils.openConnection(post ? url : url + "?" + query, null);
        if (connection == null) {
            throw new IOException("No connection to " + url);
        }
        try {
            // Twenty seconds each for connecting and reading, so a call can block for well over
            // half a minute; Android rejects network access on the main thread.
            connection.setConnectTimeout(20 * TimeUtils.SECOND);
            connection.setReadTimeout(20 * TimeUtils.SECOND);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            // A 4xx or 5xx code does not throw; it is returned with a null result and the body is
            // never read.
            int code = connection.getResponseCode();
            T result = null;
            if (code >= 200 && code < 300) {
                String body = read(connection.getInputStream());
                Logger.info(getLogTag(), "Response: " + body);
                BaseResponse response = createResponse(body);
                if (response != null && response.hasContent()) {
                    // Unchecked cast: if the caller's T differs from what createResponse built,
                    // the ClassCastException appears where the caller uses the result.
                    result = (T) response;
                }
            }
            return new HttpResponse<T>(code, result);
        } finally {
            // Runs on every path, including exceptions, so the connection is released.
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // String.valueOf turns a null value into the text null, which is then sent and signed;
            // URLEncoder writes spaces as +.
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8 whatever Content-Type the reply declares.
            return out.toString("UTF-8");
        }
    }
}
