package com.a.a.a;

import a.a.a.a.e_2;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Stand-in for the obfuscated binary response handler: android-async-http's
 * AsyncHttpResponseHandler, with the body as bytes.
 */
public abstract class g extends AsyncHttpResponseHandler {

    public abstract void a(int statusCode, e_2[] headers, byte[] responseBody);

    public abstract void a(int statusCode, e_2[] headers, byte[] responseBody, Throwable error);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        a(statusCode, e_2.a(headers), responseBody);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        a(statusCode, e_2.a(headers), responseBody, error);
    }
}
