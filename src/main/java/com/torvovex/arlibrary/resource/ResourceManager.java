/*
 * Keeps three static caches of loaded textures, media and models, keyed by file name, and builds
 * each asset on first request from a directory made of the data directory, the app id and a
 * per-kind folder. Textures can also come from a URL: the file is fetched on a background thread
 * into the temp directory under a hashed name, and is used from there on a later call once the
 * download has finished. The caches start out null, so resetCaches (or setAppId) must run before
 * any load or get call. releaseAll unloads every cached asset and sets the caches back to null.
 */
package com.torvovex.arlibrary.resource;

import android.os.Environment;
import android.util.Log;

import com.torvovex.arlibrary.asset.ModelAsset;
import com.torvovex.arlibrary.asset.PathAsset;
import com.torvovex.arlibrary.asset.TextureAsset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResourceManager {
    /**
     * Null until resetCaches runs; releaseAll sets it back to null, and any get or put made while
     * it is null throws.
     */
    private static Map<String, TextureAsset> textures;
    private static Map<String, PathAsset> mediaResources;
    private static Map<String, ModelAsset> modelResources;
    private static String appId = "1001";
    private static String secret = "1234";
    /**
     * Textures, media and models are read from dataDir/appId/resource/texture/, media/ and model/
     * respectively.
     */
    private static String dataDir = new File(Environment.getExternalStorageDirectory(), "ARTool/data").getAbsolutePath();
    /**
     * Holds downloaded textures, each named by the hash that fetchCachedFile computes.
     */
    private static String tmpDir = new File(Environment.getExternalStorageDirectory(), "ARTool/tmp").getAbsolutePath();
    /**
     * Names of downloads still in progress; every read and write synchronizes on the set itself,
     * because the download threads change it.
     */
    private static Set<String> pendingDownloads = new HashSet();
    /**
     * Fixed once when the class loads and mixed into the download hash, so each process run
     * downloads to new file names instead of reusing files from an earlier run.
     */
    private static String launchTime = new Date().toString();

    /**
     * Looks in the cache under diskPath first; on a miss it asks fetchCachedFile, and while that
     * download is not yet on disk it returns loadTextureFromDisk(url), which is cached under url
     * and not diskPath.
     */
    public static TextureAsset loadTexture(String diskPath, String url) {
        TextureAsset textureResource = textures.get(diskPath);
        if (textureResource == null) {
            String cachedPath = fetchCachedFile(diskPath);
            if (cachedPath == null) {
                return loadTextureFromDisk(url);
            }
            // cachedPath is a bare file name, so the asset is given tmpDir as its directory.
            textureResource = new TextureAsset(cachedPath, tmpDir);
            textures.put(diskPath, textureResource);
        }
        return textureResource;
    }

    public static String getSecret() {
        return secret;
    }

    /**
     * Returns null for null input and also when hashing or UTF-8 encoding throws.
     */
    private static String md5(String input) {
        if (input == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes("utf-8"));
            return toHex(digest);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes each byte as two hex digits, high nibble first; the & 15 drops the sign bits that the
     * shift brings in, so byte -93 gives (b >> 4) & 15 = 10 → "a" and b & 15 = 3 → "3".
     */
    private static String toHex(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();
        for (byte b : digest.digest()) {
            builder.append(Integer.toHexString((b >> 4) & 15));
            builder.append(Integer.toHexString(b & 15));
        }
        return builder.toString().toLowerCase();
    }

    public static void setSecret(String secret) {
        ResourceManager.secret = secret;
    }

    public static void resetCaches() {
        textures = new HashMap();
        mediaResources = new HashMap();
        modelResources = new HashMap();
    }

    public static void setAppId(String appId) {
        // The caches are cleared first because assets already built hold directories that contain
        // the old appId.
        resetCaches();
        ResourceManager.appId = appId;
    }

    /**
     * After this runs every load and get call throws until resetCaches is called again.
     */
    public static void releaseAll() {
        if (textures != null) {
            for (Map.Entry<String, TextureAsset> entry : textures.entrySet()) {
                entry.getValue().unload();
            }
        }
        if (mediaResources != null) {
            for (Map.Entry<String, PathAsset> entry : mediaResources.entrySet()) {
                entry.getValue().unload();
            }
        }
        if (modelResources != null) {
            for (Map.Entry<String, ModelAsset> entry : modelResources.entrySet()) {
                entry.getValue().unload();
            }
        }
        textures = null;
        mediaResources = null;
        modelResources = null;
    }

    public static void setDataDir(String dataDir) {
        ResourceManager.dataDir = dataDir;
    }

    /**
     * Keyed by the given name alone, so the same name under a different appId hits the same entry
     * until the caches are reset.
     */
    public static TextureAsset loadTextureFromDisk(String filename) {
        TextureAsset resource = textures.get(filename);
        if (resource == null) {
            resource = new TextureAsset(filename, dataDir + "/" + appId + "/resource/texture/");
            textures.put(filename, resource);
            Log.d("ResourceManager", "texture load from disk: " + filename);
        }
        return resource;
    }

    public static void releaseTextures() {
        if (textures != null) {
            for (Map.Entry<String, TextureAsset> entry : textures.entrySet()) {
                entry.getValue().unload();
            }
        }
        textures = new HashMap();
    }

    /**
     * Only removes the cache entry; unload is not called here, unlike in releaseTextures.
     */
    public static void freeTexture(String filename) {
        textures.remove(filename);
        Log.d("ResourceManager", "texture free: " + filename);
    }

    /**
     * Creates the asset on the first request and returns the same instance for later requests with
     * the same name; getModel works the same way for models.
     */
    public static PathAsset getMedia(String filename) {
        PathAsset resource = mediaResources.get(filename);
        if (resource == null) {
            resource = new PathAsset(filename, dataDir + "/" + appId + "/resource/media/");
            mediaResources.put(filename, resource);
        }
        return resource;
    }

    public static ModelAsset getModel(String filename) {
        ModelAsset resource = modelResources.get(filename);
        if (resource == null) {
            resource = new ModelAsset(filename, dataDir + "/" + appId + "/resource/model/");
            modelResources.put(filename, resource);
        }
        return resource;
    }

    public static void freeModel(String filename) {
        modelResources.remove(filename);
    }

    // Returns the cached file name if already downloaded; otherwise starts a background download and returns null.
    private static String fetchCachedFile(final String src) {
        // Hashing launchTime together with the URL gives a fixed-length file name that contains no
        // characters from the URL.
        final String filename = md5(launchTime + src);
        final File file = new File(tmpDir, filename);
        if (file.exists()) {
            return filename;
        }
        // The check and the add happen under one lock, so two callers asking for the same URL
        // start only one download thread.
        synchronized (pendingDownloads) {
            if (pendingDownloads.contains(filename)) {
                return null;
            }
            pendingDownloads.add(filename);
        }
        Thread downloadThread = new Thread() {
            @Override
            public void run() {
                try {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
                        connection.setRequestMethod("GET");
                        // For any status other than 200 nothing is written, and the finally block
                        // still clears the pending entry.
                        if (connection.getResponseCode() == 200) {
                            // Written under a part name and renamed once complete, so a running or
                            // failed download is never taken for the file.
                            File part = new File(tmpDir, filename + ".part");
                            part.getParentFile().mkdirs();
                            try (InputStream inputStream = connection.getInputStream();
                                 FileOutputStream outputStream = new FileOutputStream(part)) {
                                byte[] buffer = new byte[1024];
                                while (true) {
                                    int read = inputStream.read(buffer);
                                    if (read != -1) {
                                        outputStream.write(buffer, 0, read);
                                    } else {
                                        inputStream.close();
                                        outputStream.close();
                                        // Only after the rename does the file.exists check in a
                                        // later call succeed.
                                        part.renameTo(file);
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    // Runs on success, on error and on a non-200 response, so a failed download
                    // can be started again by the next call.
                    synchronized (ResourceManager.pendingDownloads) {
                        ResourceManager.pendingDownloads.remove(filename);
                    }
                }
            }
        };
        downloadThread.start();
        // The caller gets null even though the download has started, and falls back to the disk
        // texture.
        return null;
    }
}
