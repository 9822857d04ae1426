package com.tencent.open.utils;

/**
 * Stand-in for the HTTP helper of the Tencent open SDK: only the exception that ApiManager reports
 * when the device is offline.
 */
public class HttpUtils {

    public static class NetworkUnavailableException extends Exception {
        public NetworkUnavailableException(String message) {
            super(message);
        }
    }
}
