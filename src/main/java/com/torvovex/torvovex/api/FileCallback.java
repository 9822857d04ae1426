/*
 * Reports a fetchCachedFile result: the local path, or null on failure.
 */
package com.torvovex.torvovex.api;

public interface FileCallback {
    public void onComplete(String url, String filePath);
}
