/*
 * Downloads a product zip described by a VersionInfo into CacheUtils.cacheDir under its hash,
 * resuming from a partial file with an HTTP Range header, then unpacks it into CacheUtils.dataDir
 * and persists the product list through ProductStore. Each step is published as a DownloadEvent on
 * the default EventBus: state 1 and progress 0 on start, throttled progress updates, state 2 after
 * a good unzip, and state 0 on a final failure or a bad archive. Failures retry by calling
 * download again while info.retriesLeft allows it. setContext must be called before failures can
 * show their Toast.
 */
package com.torvovex.torvovex.api;

import android.content.Context;
import android.widget.Toast;

import com.torvovex.torvovex.app.CacheUtils;
import com.torvovex.torvovex.app.Logger;
import com.torvovex.torvovex.event.DownloadEvent;
import com.torvovex.torvovex.model.VersionInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import org.greenrobot.eventbus.EventBus;

public class DownloadManager {

    /**
     * Used only to show Toasts on failure.
     */
    private static Context context;

    public static void setContext(Context context) {
        DownloadManager.context = context;
    }

    public static void download(final VersionInfo info) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        File cacheFile = new File(CacheUtils.cacheDir, info.getHash());
        // The existing cache file length is the resume offset, e.g. 4,096 bytes already on disk
        // gives the header "bytes=4096-".
        final long startOffset = cacheFile.exists() ? cacheFile.length() : 0;
        // Resume a partially downloaded file
        if (cacheFile.exists()) {
            httpClient.addHeader("Range", "bytes=" + startOffset + "-");
            Logger.logDebug("DownloadManager", "断点：" + startOffset);
        }
        // The handler appends to the cache file instead of truncating it, which is what lets a
        // resumed response extend the partial data.
        httpClient.get(info.getDownloadUrl(), new FileAsyncHttpResponseHandler(cacheFile, true, false) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final File cacheFile) {
                // 416 means the server cannot serve that range, so the partial file is removed and
                // the retry below starts from byte zero.
                if (statusCode == 416) {
                    if (cacheFile != null && !cacheFile.delete()) {
                        Logger.logWarnTagged("DownloadManager", "删除缓存文件失败");
                    }
                }
                // Retry while retries remain
                if (info.retriesLeft-- > 0) {
                    DownloadManager.download(info);
                    Logger.logWarnWithThrowable("DownloadManager", "下载失败: 重试" + info.retriesLeft, throwable);
                } else {
                    info.setState(0);
                    EventBus.getDefault().post(new DownloadEvent(info));
                    Logger.logWarnWithThrowable("DownloadManager", "下载失败", throwable);
                    Toast.makeText(context, "下载失败,请重试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, final File cacheFile) {
                // The zip is unpacked straight into dataDir, and only then is the product marked
                // downloaded and the list saved.
                if (unzip(cacheFile, CacheUtils.dataDir.getAbsolutePath())) {
                    info.setProgress(1f);
                    info.setState(2);
                    EventBus.getDefault().post(new DownloadEvent(info));
                    ProductStore.saveProducts();
                } else {
                    Logger.logWarnTagged("DownloadManager", "解压失败");
                    info.setState(0);
                    EventBus.getDefault().post(new DownloadEvent(info));
                    Toast.makeText(context, "数据错误,请重试", Toast.LENGTH_SHORT).show();
                }
                // The zip is deleted whether or not unzip succeeded, so a later attempt downloads
                // it from scratch.
                if (cacheFile != null && !cacheFile.delete()) {
                    Logger.logWarnTagged("DownloadManager", "删除临时zip失败");
                }
            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                // A 200 answer to the Range request carries the whole file, so the cached part goes.
                if (startOffset > 0 && response.getStatusLine().getStatusCode() == 200) {
                    deleteTargetFile();
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Progress counts the resumed bytes on both sides, e.g. 4,096 cached plus 1,000
                // written of 6,000 requested gives 5,096 / 10,096, about 0.505.
                float currentProgress = 1f * (bytesWritten + startOffset) / (totalSize + startOffset);
                // An event is posted only when progress grows by more than 0.01, which caps a
                // download at roughly a hundred progress events.
                if (currentProgress - info.getProgress() > 0.01) {
                    info.setProgress(currentProgress);
                    EventBus.getDefault().post(new DownloadEvent(info));
                }
            }

            @Override
            public void onStart() {
                // Runs on each attempt, retries included, so listeners see progress restart at 0.
                info.setProgress(0);
                info.setState(1);
                EventBus.getDefault().post(new DownloadEvent(info));
            }
        });

    }

    /**
     * Returns true only if the loop finishes without an IOException. An error while copying one
     * entry stops the loop, so the result is false.
     */
    private static boolean unzip(File srcFile, String descDir) {
        boolean flag = false;
        // java.io.File collapses the doubled separator, so entry paths still resolve inside
        // descDir.
        String destPath = descDir.endsWith("//") ? descDir : descDir + "//";
        byte[] buf = new byte[1024 * 10];
        int len;
        FileOutputStream out;
        InputStream in;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(srcFile);
            // The canonical base is the reference for the containment check on every entry.
            String basePath = new File(descDir).getCanonicalPath();
            for (Enumeration entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String strPath = destPath + entry.getName();
                File file = new File(strPath);
                // An entry whose canonical path leaves the base, such as one named "../x", aborts
                // the whole extraction with false; files already written stay on disk.
                if (!isInsideDir(basePath, file)) {
                    throw new IOException("Zip entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // mkdirs returns false when the directory already exists, which is only logged
                    // and does not fail the unzip.
                    if (!file.mkdirs()) {
                        Logger.logWarnTagged("DownloadManager", "解压异常, 目录已存在");
                    }
                } else {
                    File parent = file.getParentFile();
                    // File entries may arrive without their directory entries, so missing parents
                    // are created here.
                    if (!parent.exists() && !parent.mkdirs()) {
                        Logger.logWarnTagged("DownloadManager", "解压异常, 目录已存在");
                    }
                    out = null;
                    in = null;
                    try {
                        in = zipFile.getInputStream(entry);
                        out = new FileOutputStream(file);
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } catch (Exception e) {
                        // Any error while copying is rethrown as IOException so the outer catch
                        // turns it into a false result.
                        throw new IOException(e);
                    } finally {
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    }
                }
            }
            flag = true;
            Logger.logInfo("DownloadManager", "解压成功");
        } catch (IOException e) {
            Logger.logErrorTagged("DownloadManager", "解压失败");
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    private static boolean isInsideDir(String basePath, File file) throws IOException {
        String filePath = file.getCanonicalPath();
        // Adding the separator stops a sibling with a longer name from passing, e.g. base
        // "/data/app" does not accept "/data/app2/x".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
}
