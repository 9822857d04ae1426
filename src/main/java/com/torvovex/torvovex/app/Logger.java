/*
 * Logs each message to logcat and, through writeLog, appends it to a daily file. init turns file
 * logging on and sets the minimum level and directory; before that, enabled is false and only
 * logcat output occurs. The integer levels 1 to 4 (debug, info, warn, error) index LEVEL_NAMES and
 * are filtered against minLevel. rotateLogFile switches to a new file when the date changes and
 * deletes the one dated exactly seven days earlier.
 */
package com.torvovex.torvovex.app;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日志管理类
 */
public class Logger {

    private static File logDir;                         //日志目录
    private static File logFile;                        //日志文件
    private static String currentLogFileName;           //当前日志文件名
    private static boolean enabled;                     //启用状态
    private static int minLevel;                        //最小日志等级

    /**
     * 日志等级名字
     */
    private static final String[] LEVEL_NAMES = new String[]{
            "VERBOSE",
            "DEBUG",
            "INFO",
            "WARN",
            "ERROR"
    };

    /**
     * 获取N天前后的文件名
     */
    private static String getDateFileName(int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        // Offset 0 names today and -7 names seven days back, formatted yyyyMMdd in the device's
        // time zone.
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        return formatter.format(calendar.getTime());
    }

    /**
     * 日志文件按天滚动
     */
    private static void rotateLogFile() {
        if (logDir == null) {
            logErrorInternal("没有SDCard,无法写入日志!");
            return;
        }

        String fileName = getDateFileName(0) + ".log";
        // Acts only on a date change; the first call always passes, since currentLogFileName
        // starts null. Only the file from exactly seven days back is deleted, so a file from eight
        // days back stays if no rotation ran on the matching day.
        if (!fileName.equals(currentLogFileName)) {
            //更换当前日志文件名
            currentLogFileName = fileName;
            //创建新日志文件
            logFile = new File(logDir, currentLogFileName);
            //删除7天前的日志文件
            String sevenDayBeforeFileName = getDateFileName(-7) + ".log";
            File sevenDayBeforeFile = new File(logDir, sevenDayBeforeFileName);
            if (sevenDayBeforeFile.exists()) {
                if (!sevenDayBeforeFile.delete()) {
                    // logWarn re-enters writeLog on the same thread, which the reentrant lock
                    // allows; currentLogFileName is already updated, so rotation does not repeat.
                    Logger.logWarn("删除log失败");
                }
            }
        }
    }

    /**
     * 写入日志
     * @param level 等级
     * @param tag   标签
     * @param msg   消息
     * @param tr    异常
     */
    public static synchronized void writeLog(int level, String tag, String msg, Throwable tr) {
        // synchronized serializes appends from different threads into the same file.
        if (!Logger.enabled) { return; }
        if (Logger.minLevel > level) { return; }

        //日志文件滚动
        rotateLogFile();

        if (logFile != null) {
            FileWriter fw = null;
            PrintWriter pw = null;
            try {
                // Opened in append mode and closed again for each entry.
                fw = new FileWriter(Logger.logFile, true);
                pw = new PrintWriter(fw);
                pw.append("\n\n====================================================================\n")
                        .append((new Date()).toLocaleString()).append("【").append(tag).append(" : ").append(Logger.LEVEL_NAMES[level]).append("】");
                if (msg != null) {
                    pw.append("\n").append(msg);
                }
                if (tr != null) {
                    pw.append("\n");
                    tr.printStackTrace(pw);
                }
                pw.flush();
            } catch (IOException e) {
                // Reports through logErrorInternal, which only writes to logcat, so a write
                // failure cannot recurse into writeLog. PrintWriter swallows its own errors, so
                // this catch only sees failures from opening the FileWriter.
                logErrorInternal("写日志出错," + e.getMessage());

            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (pw != null) {
                    pw.close();
                }
            }

        } else {
            logErrorInternal("写日志出错,找不到日志文件!");
        }
    }

    /**
     * 日志初始化
     * @param level 最小日志等级
     */
    public static void init(Context context, int level) {
        // Enabled is set before logDir is assigned, so the logWarn below can already reach
        // rotateLogFile.
        Logger.enabled = true;
        Logger.minLevel = level;
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            // Places logs in a sibling "log" folder beside the app's external cache directory.
            Logger.logDir = new File(cacheDir.getParentFile(), "log");
        }
        else {
            Logger.logDir = new File(Environment.getExternalStorageDirectory(), "TorvoVex/log");
        }
        if (!Logger.logDir.exists()) {
            if (Logger.logDir.mkdirs() == false) {
                Logger.logWarn("创建Log目录失败");
            }
        }
    }

    /**
     * 打印错误日志
     * @param msg   消息
     */
    public static void logError(String msg) {
        Log.e("TorvoVex", msg);
        Logger.writeLog(4, "TorvoVex", msg, null);
    }

    /**
     * 打印错误日志
     * @param tag   标签
     * @param msg   消息
     */
    public static void logErrorTagged(String tag, String msg) {
        Log.e(tag, msg);
        Logger.writeLog(4, tag, msg, null);
    }

    /**
     * 打印错误日志
     * @param tag   标签
     * @param msg   消息
     * @param tr    异常
     */
    public static void logErrorWithThrowable(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        Logger.writeLog(4, tag, msg, tr);
    }

    /**
     * 打印警告日志
     * @param msg   消息
     */
    public static void logWarn(String msg) {
        Log.w("TorvoVex", msg);
        Logger.writeLog(3, "TorvoVex", msg, null);
    }

    /**
     * 打印警告日志
     * @param tag   标签
     * @param msg   消息
     */
    public static void logWarnTagged(String tag, String msg) {
        Log.w(tag, msg);
        Logger.writeLog(3, tag, msg, null);
    }

    /**
     * 打印警告日志
     * @param tag   标签
     * @param msg   消息
     * @param tr    异常
     */
    public static void logWarnWithThrowable(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
        Logger.writeLog(3, tag, msg, tr);
    }

    /**
     * 打印内部错误
     * @param msg   消息
     */
    private static void logErrorInternal(String msg) {
        // Writes only to logcat so writeLog and rotateLogFile can report problems without calling
        // themselves.
        Log.e("TorvoVex", msg);
    }

    /**
     * 打印信息
     * @param tag   标签
     * @param msg   消息
     */
    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
        Logger.writeLog(2, tag, msg, null);
    }

    /**
     * 打印调试信息
     * @param tag   标签
     * @param msg   消息
     */
    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
        Logger.writeLog(1, tag, msg, null);
    }

}
