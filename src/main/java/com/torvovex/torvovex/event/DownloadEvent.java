/*
 * Wraps a VersionInfo product; the three int constants name start, finish and progress stages, but
 * the event itself stores no stage.
 */
package com.torvovex.torvovex.event;

import com.torvovex.torvovex.model.VersionInfo;

public class DownloadEvent {

    public static final int DOWNLOAD_START = 0;
    public static final int DOWNLOAD_FINISH = 1;
    public static final int DOWNLOAD_PROGRESS = 2;

    private VersionInfo product;

    public DownloadEvent(VersionInfo product) {
        this.product = product;
    }

    public VersionInfo getProduct() {
        return product;
    }

}
