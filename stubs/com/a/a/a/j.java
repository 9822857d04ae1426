package com.a.a.a;

import android.util.Log;

import a.a.a.a.e_2;

/**
 * Stand-in for the obfuscated default response handler that takes a charset: it logs the answer
 * for callers that ignore it.
 */
public class j extends w {

    public j(String encoding) {
        super(encoding);
    }

    @Override
    public void a(int statusCode, e_2[] headers, String responseString) {
        Log.d("HttpResponse", statusCode + " " + responseString);
    }

    @Override
    public void a(int statusCode, e_2[] headers, String responseString, Throwable throwable) {
        Log.w("HttpResponse", statusCode + " " + responseString, throwable);
    }
}
