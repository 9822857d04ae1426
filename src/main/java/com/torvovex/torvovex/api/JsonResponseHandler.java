/*
 * Parses a text response into the given model class with one shared Gson, then calls the
 * two-argument onSuccess. An empty or unparseable body goes to onFailure with code 404. Transport
 * failures pass the HTTP status and throwable straight through.
 */
package com.torvovex.torvovex.api;

import com.google.gson.Gson;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public abstract class JsonResponseHandler<T> extends TextHttpResponseHandler {
    private Class<T> type;
    private static final Gson gson = new Gson();

    public JsonResponseHandler(Class<T> type) {
        this.type = type;
    }

    public abstract void onSuccess(int statusCode, T model);

    public abstract void onFailure(int statusCode, Throwable error);

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        try {
            T model = gson.fromJson(responseString, type);
            // Gson returns null for an empty body, which ends up here as a 404 failure with no
            // throwable.
            if (model == null) {
                onFailure(404, null);
            } else {
                onSuccess(statusCode, model);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(404, e);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onFailure(statusCode, throwable);
    }

}
