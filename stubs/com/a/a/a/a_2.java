package com.a.a.a;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * Stand-in for the obfuscated asynchronous HTTP client: hands on to android-async-http's
 * AsyncHttpClient.
 */
public class a_2 extends AsyncHttpClient {

    /** Timeout of connect and response. */
    public void a(int timeout) {
        setTimeout(timeout);
    }

    public void a(String userAgent) {
        setUserAgent(userAgent);
    }

    /** Whether redirects are followed. */
    public void a(boolean enableRedirects) {
        setEnableRedirects(enableRedirects);
    }

    /** GET with the params in the query. */
    public void a(String url, s params, w handler) {
        get(url, params, handler);
    }

    /** POST with the params as a form. */
    public void b(String url, s params, w handler) {
        post(url, params, handler);
    }

    /** POST of the given entity. */
    public void a(Context context, String url, HttpEntity entity, String contentType, w handler) {
        post(context, url, entity, contentType, handler);
    }

    /** GET of the raw bytes. */
    public void a(String url, g handler) {
        get(url, handler);
    }

    /**
     * Each request gets its own context over the shared one: HttpClient keeps the request's connection
     * in its context, and concurrent requests sharing one read each other's released connection.
     */
    @Override
    protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
            HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
        return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                responseHandler, context);
    }
}
