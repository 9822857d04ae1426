package com.a.a.a;

import a.a.a.a.e_2;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Stand-in for the obfuscated text response handler: android-async-http's
 * TextHttpResponseHandler, with a() as the hook that runs when a request has finished.
 */
public abstract class w extends TextHttpResponseHandler {

    public w() {
    }

    public w(String encoding) {
        super(encoding);
    }

    /** Runs once after the request, whatever its outcome. */
    public void a() {
    }

    public abstract void a(int statusCode, e_2[] headers, String responseString);

    public abstract void a(int statusCode, e_2[] headers, String responseString, Throwable throwable);

    /**
     * Reports a request that ended before it was sent: the failure, then the finish hook.
     */
    public void b(int statusCode, e_2[] headers, byte[] responseBody, Throwable throwable) {
        a(statusCode, headers, responseBody == null ? null : new String(responseBody), throwable);
        a();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        a(statusCode, e_2.a(headers), responseString);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        a(statusCode, e_2.a(headers), responseString, throwable);
    }

    @Override
    public void onFinish() {
        a();
    }
}
