/*
 * Sets up cache, data and document directories and saves or loads objects with Java serialization.
 * initDirectories must run first, because readObjectOrDefault and writeObject resolve file names
 * against docDir, which is unset until then. Read and write failures are printed and turned into a
 * default value or false, never thrown.
 */
package com.torvovex.torvovex.app;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 缓存工具类
 */
public class CacheUtils {

    public static File cacheDir;        //缓存目录
    public static File dataDir;         //数据目录
    private static File docDir;         //文档目录

    /**
     * 读取对象
     * @param fileName  文件名
     * @return 返回读取到的对象
     */
    public static Object readObject(String fileName) {
        // Any failure, including a missing file, yields null.
        return readObjectOrDefault(fileName, null);
    }

    /**
     * 读取一个对象
     * @param fileName 文件名
     * @param defaultValue 如果读取对象不存在，将返回的默认对象
     * @return 返回读取到的对象，或默认对象
     */
    public static Object readObjectOrDefault(String fileName, Object defaultValue) {
        // The default survives any exception, such as a missing file, a corrupt stream or an
        // unknown class.
        Object obj = defaultValue;

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(new File(docDir, fileName));
            ois = new ObjectInputStream(fis);
            obj = ois.readObject();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (ois != null) {
                try {
                    ois.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // fis is closed separately for the case where the ObjectInputStream constructor failed
            // after the file was opened, for example on a bad stream header.
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return obj;
    }

    /**
     * 初始化应用目录
     */
    public static void initDirectories(Context context) {
        //缓存目录
        CacheUtils.cacheDir = context.getExternalCacheDir();
        if (CacheUtils.cacheDir == null) {
            // Falls back to a folder on shared external storage when the app-specific external
            // cache is unavailable.
            CacheUtils.cacheDir = new File(Environment.getExternalStorageDirectory(), "TorvoVex/cache");
        }
        if (!CacheUtils.cacheDir.exists()) {
            // A failed mkdirs is only logged, so later file operations in that directory will fail
            // instead.
            String errMsg = CacheUtils.cacheDir.mkdirs() ? "创建缓存目录成功" : "创建缓存目录失败";
            Logger.logDebug("CacheUtils", errMsg);
        }
        //数据目录
        CacheUtils.dataDir = new File(context.getFilesDir(), "data");
        if (!CacheUtils.dataDir.exists()) {
            String errMsg = CacheUtils.dataDir.mkdirs() ? "创建数据目录成功" : "创建数据目录失败";
            Logger.logDebug("CacheUtils", errMsg);
        }
        //文档目录
        CacheUtils.docDir = new File(context.getFilesDir(), "doc");
        if (!CacheUtils.docDir.exists()) {
            String errMsg = CacheUtils.docDir.mkdirs() ? "创建文档目录成功" : "创建文档目录失败";
            Logger.logDebug("CacheUtils", errMsg);
        }
    }

    /**
     * 写入对象
     * @param obj       写入的对象
     * @param fileName  文件名
     * @return 写入成功返回true
     */
    public static boolean writeObject(Serializable obj, String fileName) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // Replaces any existing file of the same name.
            fos = new FileOutputStream(new File(docDir, fileName));
            oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
            oos.flush();
            // Returns true once flushed; errors while closing in finally are printed but do not
            // change the result.
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (oos != null) {
                try {
                    oos.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when writing threw.
        return false;
    }

}
