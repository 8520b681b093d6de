/*
 * An immutable pair of status code and parsed result from BaseRequest.performRequest; the result
 * is null whenever the code is outside 200 to 299 or the body had no content, so both isSuccessful
 * and getResult need checking.
 */
package com.miui.zeus.utils.http;

/**
 * An HTTP status code and the result parsed from the body.
 */
public final class HttpResponse<T> {

    private final int code;
    private final T result;

    HttpResponse(int code, T result) {
        this.code = code;
        this.result = result;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public T getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "HttpResponse{code=" + code + ", result=" + result + "}";
    }
}
