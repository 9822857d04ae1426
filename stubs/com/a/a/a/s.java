package com.a.a.a;

import com.loopj.android.http.RequestParams;

/**
 * Stand-in for the obfuscated request parameters: hands on to android-async-http's RequestParams.
 */
public class s extends RequestParams {

    public void b(String key, String value) {
        put(key, value);
    }
}
