/*
 * Tracks one app's version record: fields decoded by Gson plus local state (2 normal, 3 update),
 * download progress and a retry count. setState(2) records newestVersion as the installed
 * localVersion. update then merges a fresh record and moves state between 2 and 3 by comparing
 * that local version with the new newest version. compareVersions orders dotted version strings,
 * and equals and hashCode use appId alone.
 */
package com.torvovex.torvovex.model;

import com.torvovex.torvovex.app.AppUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VersionInfo implements Serializable {
    @SerializedName("id")
    private String appId;
    @SerializedName("name")
    private String name;
    @SerializedName("title")
    private String title;
    @SerializedName("minsoftversion")
    private String minSoftVersion;
    @SerializedName("newestversion")
    private String newestVersion;
    @SerializedName("icon_url")
    private String iconUrl;
    @SerializedName("hash")
    private String hash;
    @SerializedName("description")
    private String description;
    @SerializedName("down_url")
    private String downloadUrl;
    @SerializedName("updatetype")
    private String updateType;

    /**
     * Download retries left. transient keeps this out of both Java serialization and Gson.
     */
    public transient int retriesLeft;

    /**
     * update can only set this to true and never clears it.
     */
    public boolean forceUpdate;

    private String localVersion;
    private int state; // 2 Normal, 3 Update
    private float progress;

    public VersionInfo() {
    }

    public String getAppId() {
        return appId;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setState(int state) {
        this.state = state;
        if (state == 2) {
            localVersion = newestVersion;
        }
    }

    /**
     * Needs localVersion to be non-null whenever state is 2 or 3. Example: state 2 with
     * localVersion 1.2 and a new record at 1.3 whose minsoftversion is at most the app version
     * becomes 3. A later record back at 1.2 returns a state-3 record to 2.
     */
    public void update(VersionInfo newInfo) {
        // localVersion 用来判断是否需要升级
        newestVersion = newInfo.getNewestVersion();
        if (state == 2 && !localVersion.equals(newInfo.newestVersion)) {
            // Moves to update only when the app's version is at least minSoftVersion.
            if (compareVersions(AppUtils.appVersion, newInfo.minSoftVersion) >= 0) {
                state = 3;
            }
        } else {
            if (state == 3 && localVersion.equals(newInfo.newestVersion)) {
                state = 2;
            }
        }
        title = newInfo.getTitle();
        name = newInfo.getName();
        iconUrl = newInfo.getIconUrl();
        downloadUrl = newInfo.getDownloadUrl();
        description = newInfo.getDescription();
        updateType = newInfo.getUpdateType();
        minSoftVersion = newInfo.getMinSoftVersion();
        if (newInfo.forceUpdate){
            forceUpdate = true;
        }
    }

    /**
     * Compares dotted versions part by part, the longer number part being the larger, so 1.10
     * comes after 1.9. With equal leading parts, the version with more parts is the larger.
     */
    public static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < x.length && i < y.length; i++) {
            // Example: "2.0" against "1.9.9" compares "2" with "1" and returns a positive value,
            // while "1.2" against "1.2.0" runs out of common parts and returns -1.
            int d = x[i].length() != y[i].length() ? x[i].length() - y[i].length() : x[i].compareTo(y[i]);
            if (d != 0) return d;
        }
        return x.length - y.length;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getNewestVersion() {
        return newestVersion;
    }

    public String getMinSoftVersion() {
        return minSoftVersion;
    }

    public String getDescription() {
        return description;
    }

    public String getUpdateType() {
        return updateType;
    }

    public int getState() {
        return state;
    }

    public float getProgress() {
        return progress;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Two records with the same appId are equal whatever their versions or state, so sets and
        // maps keep one entry per app.
        if (o == null || !(o instanceof VersionInfo)) return false;
        VersionInfo that = (VersionInfo) o;
        return appId.equals(that.getAppId());
    }

    @Override
    public int hashCode() {
        return appId.hashCode();
    }
}
