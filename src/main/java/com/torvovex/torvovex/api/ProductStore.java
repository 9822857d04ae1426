/*
 * Holds the list of known VersionInfo products in memory, loaded once at class initialisation from
 * the CacheUtils object store under "products_ar" and written back only by saveProducts. Entries
 * are matched with VersionInfo equality for contains and remove and by appId for lookup. The state
 * values are those DownloadManager sets: 1 while downloading, 2 once unpacked, 0 after failure.
 * removeProduct also deletes the product's unpacked folder under CacheUtils.dataDir and saves at
 * once; the other mutators leave saving to the caller.
 */
package com.torvovex.torvovex.api;

import com.torvovex.torvovex.app.CacheUtils;
import com.torvovex.torvovex.app.Logger;
import com.torvovex.torvovex.model.VersionInfo;

import java.io.File;
import java.util.ArrayList;

public class ProductStore {

    private static ArrayList<VersionInfo> products;

    static {
        products = (ArrayList<VersionInfo>) CacheUtils.readObject("products_ar");
        // Nothing stored yet yields an empty list rather than null.
        if (products == null) {
            products = new ArrayList<VersionInfo>();
        } else {
            // Downloads interrupted by a restart go back to the initial state
            for (VersionInfo p : products) {
                if (p.getState() == 1) {
                    p.setState(0);
                }
            }
        }
    }

    public static VersionInfo addProduct(VersionInfo p) {
        // Unlike putProduct this marks the incoming object; when an equal entry exists, that
        // stored entry is updated from p and returned, and p is not added.
        p.forceUpdate = true;
        if (products.contains(p)) {
            VersionInfo temp = ProductStore.findProduct(p.getAppId());
            if (temp != null) {
                temp.update(p);
                return temp;
            }
        }
        // Also reached when contains finds an equal entry but no entry has the same appId, so the
        // list can then gain a second equal entry.
        products.add(p);
        return p;
    }

    public static VersionInfo findProduct(String appId) {
        for (VersionInfo p : products) {
            if (p.getAppId().equals(appId)) {
                return p;
            }
        }
        return null;
    }

    public static ArrayList<VersionInfo> getDownloadedProducts() {
        // A new list is returned, so callers may change it without touching the store.
        ArrayList<VersionInfo> result = new ArrayList<VersionInfo>();
        for (VersionInfo p : products) {
            switch (p.getState()) {
                case 2:
                    result.add(p);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    public static boolean deleteRecursively(File file) {
        if (file.isFile()) {
            return file.delete();
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // An empty directory, or one whose listing fails, reports the result of deleting it
            // directly.
            if (files == null || files.length == 0) {
                return file.delete();
            }

            for (File child : files) {
                deleteRecursively(child);
            }
            // A non-empty directory reports true even if a child or the directory itself could not
            // be deleted, and a path that does not exist also gives true.
            if (!file.delete()) Logger.logWarn("删除失败");
        }
        return true;
    }

    public static VersionInfo putProduct(VersionInfo versionInfo) {
        if (products.contains(versionInfo)) {
            VersionInfo temp = ProductStore.findProduct(versionInfo.getAppId());
            if (temp != null) {
                temp.update(versionInfo);
                return temp;
            }
        }
        products.add(versionInfo);
        return versionInfo;
    }

    public static ArrayList<VersionInfo> getSelectedProducts() {
        ArrayList<VersionInfo> result = new ArrayList<VersionInfo>();
        for (VersionInfo p : products) {
            // Only products marked by addProduct are considered, and of those only states 1, 2 and
            // 3 are returned.
            if (!p.forceUpdate) continue;
            switch (p.getState()) {
                case 1:
                case 2:
                case 3:
                    result.add(p);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    public static void saveProducts() {
        CacheUtils.writeObject(products, "products_ar");
    }

    public static void removeProduct(VersionInfo p) {
        // Progress and state are reset first so any caller still holding p sees it as not
        // downloaded.
        p.setProgress(0);
        p.setState(0);
        products.remove(p);
        // The folder named by the appId under dataDir is deleted, and the list is saved right
        // away.
        deleteRecursively(new File(CacheUtils.dataDir, p.getAppId()));
        saveProducts();
    }
}
