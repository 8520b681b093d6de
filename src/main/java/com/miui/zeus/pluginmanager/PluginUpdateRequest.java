/*
 * Builds the POST that asks the update server whether a newer plugin APK exists, and turns the
 * JSON reply into a PluginUpdateResponse. buildRequest supplies the parameters and createResponse
 * the parsing for BaseRequest. requestUpdate makes at most two attempts and returns the first
 * response that doesn't throw, or null when both attempts throw.
 */
package com.miui.zeus.pluginmanager;

import android.text.TextUtils;

import com.miui.zeus.logging.Logger;
import com.miui.zeus.utils.AppContext;
import com.miui.zeus.utils.app.AppUtils;
import com.miui.zeus.utils.http.BaseRequest;
import com.miui.zeus.utils.http.BaseResponse;
import com.miui.zeus.utils.http.HttpRequest;
import com.miui.zeus.utils.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class PluginUpdateRequest extends BaseRequest {

    private PluginUpdaterInfo updaterInfo;

    public PluginUpdateRequest(PluginUpdaterInfo updaterInfo) {
        super(updaterInfo.getRequestUrl());
        this.updaterInfo = updaterInfo;
    }

    private void addPluginParams(HttpRequest request) {
        request.addParam("pln", updaterInfo.getPluginName());
        // loadedVersion must be set before the request is built, since toString is called on it.
        request.addParam("plv", updaterInfo.getLoadedVersion().toString());
        request.addParam("sv", updaterInfo.getMinHostVersion().toString());
        request.addParam("jav", updaterInfo.getMaxHostVersion().toString());
    }

    private void addClientInfo(HttpRequest request) {
        request.addParam("clientInfo",
                new PluginUpdaterClientInfo(context, updaterInfo).buildClientInfo());
    }

    @Override
    protected HttpRequest buildRequest() {
        HttpRequest request = HttpRequest.create(url);
        if (request == null) {
            return null;
        }
        request.setMethod(HttpRequest.Method.POST);
        // apiLevel is fixed at 1; pn and v carry the host package name and its version code.
        request.addParam("apiLevel", String.valueOf(1));
        request.addParam("pn", context.getPackageName());
        request.addParam("v", String.valueOf(AppUtils.getVersionCode(context)));

        addPluginParams(request);

        // The same plugin fields are sent again inside the clientInfo JSON under context.
        addClientInfo(request);

        Logger.info(getLogTag(), "HttpRequest: " + request.toString());
        return request;
    }

    @Override
    protected String getName() {
        return "PluginUpdater";
    }

    public HttpResponse<PluginUpdateResponse> requestUpdate() {
        HttpResponse<PluginUpdateResponse> response = null;
        if (updaterInfo != null) {
            // An exception leads to one retry; any returned response, successful or not, ends the
            // loop.
            for (int i = 0; i < 2; ++i) {
                try {
                    response = performRequest(AppContext.getContext(), updaterInfo.getAppKey(),
                            updaterInfo.getAppSecret());
                    return response;
                } catch (Exception e) {
                    Logger.exception(getLogTag(), "doUpdate exception", e);
                }
            }
        }
        return response;
    }

    @Override
    protected BaseResponse createResponse(String response) {
        return parseResponse(response);
    }

    protected PluginUpdateResponse parseResponse(String response) {
        return PluginUpdateResponse.fromResponse(response);
    }

    public static class PluginUpdateResponse extends BaseResponse {

        public String url;
        public String version;
        public String md5;
        public boolean forceUpdate;

        @Override
        public boolean hasContent() {
            // Content needs both a url and a version, whereas PluginManager's download path tests
            // url alone.
            return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(version);
        }

        private PluginUpdateResponse(String content) throws JSONException {
            super(content);
        }

        @Override
        protected void parse(JSONObject root) {
            // A missing url or md5 becomes "" and a missing version null. "fs" equal to 1 sets
            // forceUpdate; any other value clears it.
            url = root.optString("url");
            version = root.optString("v", null);
            md5 = root.optString("md5");
            forceUpdate = root.optInt("fs", 0) == 1;
        }

        /**
         * Returns null when the constructor throws, so callers get no result rather than an
         * exception.
         */
        public static PluginUpdateResponse fromResponse(String response) {
            PluginUpdateResponse updateResponse = null;
            try {
                updateResponse = new PluginUpdateResponse(response);
            } catch (Exception e) {
                Logger.exception("PluginUpdater", "parse response exception, response: " + response, e);
            }
            return updateResponse;
        }
    }
}
