/*
 * Handles uncaught exceptions by writing the throwable through Logger at error level, then killing
 * the app's own process; System.exit(1) follows as a second way to end it.
 */
package com.torvovex.torvovex.app;

import android.os.Process;

/**
 * App未捕获异常处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        //记录异常日志
        Logger.logErrorWithThrowable("TorvoVex", "应用出错了", ex);
        //杀掉进程
        Process.killProcess(Process.myPid());
        System.exit(1);
    }
}
