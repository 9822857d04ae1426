/*
 * Caches the system ClipboardManager in initClipboard, and copyText puts plain text labelled
 * "text" on it. initClipboard must run first, or copyText throws a NullPointerException.
 */
package com.torvovex.torvovex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 剪切板工具类
 */
public class ClipboardUtils {

    private static ClipboardManager clipboardManager;   //剪切板管理器

    /**
     * 初始化剪贴板
     */
    public static void initClipboard(Context context) {
        ClipboardUtils.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * 复制文本到剪贴板
     */
    public static void copyText(String text) {
        ClipData clip = ClipData.newPlainText("text", text);
        clipboardManager.setPrimaryClip(clip);
    }

}
