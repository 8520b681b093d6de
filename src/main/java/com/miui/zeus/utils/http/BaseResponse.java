/*
 * Base for parsed replies: the constructor parses the body as a JSON object and hands it straight
 * to the subclass's parse, so invalid JSON fails construction with JSONException.
 */
package com.miui.zeus.utils.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON reply body; subclasses read their fields in parse.
 */
public abstract class BaseResponse {

    public BaseResponse(String content) throws JSONException {
        // parse runs before the subclass's own field initializers, so a field given an initial
        // value in its declaration is reset after parse sets it.
        parse(new JSONObject(content));
    }

    protected abstract void parse(JSONObject root) throws JSONException;

    public abstract boolean hasContent();
}
