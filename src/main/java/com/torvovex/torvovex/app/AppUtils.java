/*
 * Collects device and app metadata into public static fields and renders them as text, with MD5
 * hex helpers shared by device-id hashing and the signing-certificate check. initAppInfo fills the
 * fields once and must run before describeAppInfo, or that method prints null and 0 values.
 * initAppInfo hashes the device id into udid with md5 and finishes by calling checkSignature,
 * which ends the process when the certificate digest differs from a fixed value.
 */
package com.torvovex.torvovex.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * App工具类
 */
public class AppUtils {

    /**
     * appName also acts as the initialized marker: it stays null if the package lookup throws, so
     * a later initAppInfo call runs again.
     */
    public static String appName;                    //名称
    public static String appVersion;                 //版本
    public static int appBuildCode;                    //构建号
    public static String sdkVersion; //SDK版本
    public static String phoneNumber;  //手机号码
    public static String deviceName;    //设备型号
    public static String udid;      //设备唯一标识符
    public static String imei;      //设备串码
    public static String appId;     //应用标识
    public static int screenWidth;  //屏幕宽度
    public static int screenHeight; //屏幕高度
    public static String pushToken; //推送TOKEN


    /**
     * 描述App Info
     */
    public static String describeAppInfo() {
        // Fields that are null are appended as the text "null".
        StringBuffer info = new StringBuffer();
        info.append("AppName: ");
        info.append(AppUtils.appName);
        info.append("\n");
        info.append("AppVersion: ");
        info.append(AppUtils.appVersion);
        info.append("\n");
        info.append("AppBuildCode: ");
        info.append(AppUtils.appBuildCode);
        info.append("\n");
        info.append("SDKVersion: ");
        info.append(AppUtils.sdkVersion);
        info.append("\n");
        info.append("PhoneNumber: ");
        info.append(AppUtils.phoneNumber);
        info.append("\n");
        info.append("DeviceName: ");
        info.append(AppUtils.deviceName);
        info.append("\n");
        info.append("UDID: ");
        info.append(AppUtils.udid);
        info.append("\n");
        info.append("IMEI: ");
        info.append(AppUtils.imei);
        info.append("\n");
        info.append("AppID: ");
        info.append(AppUtils.appId);
        info.append("\n");
        info.append("ScreenWidth: ");
        info.append(AppUtils.screenWidth);
        info.append("\n");
        info.append("ScreenHeight: ");
        info.append(AppUtils.screenHeight);
        info.append("\n");
        info.append("PushToken: ");
        info.append(AppUtils.pushToken);
        info.append("\n");
        return info.toString();
    }

    /**
     * 对字符串进行MD5加密
     * @param data 待加密字串
     */
    public static String md5(String data) {
        // A null input returns null, so udid is null whenever getDeviceId yields null.
        if (data == null) {
            return null;
        }
        String result = null;
        try {
            MessageDigest alg = MessageDigest.getInstance("MD5");
            // Hashes UTF-8 bytes; an algorithm or encoding failure is logged and the method
            // returns null.
            byte[] bts = data.getBytes("utf-8");
            alg.update(bts);
            result = digestToHex(alg);
        }
        catch (Exception e) {
            Logger.logWarnWithThrowable("AppUtils", "MD5计算异常", e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * MessageDigest转字符串
     */
    private static String digestToHex(MessageDigest alg) {
        StringBuilder sb = new StringBuilder();
        byte[] md5Bytes = alg.digest();
        // Each byte becomes two hex digits, high nibble first, and masking with 0xF avoids sign
        // extension: byte -1 gives (−1>>4)&0xF = 15 and 15, which is "ff". A 16-byte MD5 digest
        // yields 32 characters.
        for (byte aByte : md5Bytes) {
            // 转换为16进制
            sb.append(Integer.toHexString((aByte >> 4) & 0xF));
            sb.append(Integer.toHexString(aByte & 0xF));
        }
        return sb.toString().toLowerCase();
    }

    /**
     * 初始化APP信息
     */
    public static void initAppInfo(Context context) {
        if (context == null) {
            Logger.logErrorTagged("AppUtils", "环境信息初始化失败");
            return;
        }
        // Returns early once initialized, so repeated calls keep the first values.
        if (AppUtils.appName != null) {
            return;
        }

        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        AppUtils.imei = AppUtils.getDeviceId(context);
        AppUtils.udid = AppUtils.md5(AppUtils.imei);
        // May return null or an empty string, which describeAppInfo prints as is.
        AppUtils.phoneNumber = telMgr.getLine1Number();
        AppUtils.sdkVersion = Build.VERSION.RELEASE;
        AppUtils.deviceName = Build.MODEL;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        AppUtils.screenWidth = dm.widthPixels;
        AppUtils.screenHeight = dm.heightPixels;
        try {
            AppUtils.appId = context.getPackageName();
            // GET_SIGNATURES fills packageInfo.signatures; only the first entry is checked.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(AppUtils.appId,
                    PackageManager.GET_SIGNATURES);
            AppUtils.appName = context.getResources().getString(packageInfo.applicationInfo.labelRes);
            AppUtils.appVersion = packageInfo.versionName;
            AppUtils.appBuildCode = packageInfo.versionCode;

            // The returned boolean is ignored; a mismatch does not return here, because
            // checkSignature exits the process.
            checkSignature(packageInfo.signatures[0].toByteArray());
        }
        catch (PackageManager.NameNotFoundException e) {
            Logger.logWarnWithThrowable("AppUtils", "环境信息初始化异常", e);
            e.printStackTrace();
        }
    }

    /**
     * 校验签名证书的MD5，不匹配时退出应用
     */
    private static boolean checkSignature(byte[] signature) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Parses the bytes as an X.509 certificate and hashes its re-encoded form with MD5.
            // Any parse or digest exception is printed and yields false without exiting.
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signature));
            byte[] bytes = cert.getEncoded();
            MessageDigest alg = MessageDigest.getInstance("MD5");
            alg.update(bytes);
            String sign = digestToHex(alg);
            if (!"aabda56d7a124934009513114f3a5f4e".equals(sign)) {
                System.exit(0);
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String androidId, deviceId;
        // getDeviceId is queried twice; when it is null, Settings.Secure.ANDROID_ID is used
        // instead. The chosen id is written to the log at warn level.
        if (tm.getDeviceId() != null) {
            deviceId = tm.getDeviceId();
        }
        else {
            androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = androidId;
        }
        Logger.logWarnTagged("AppUtils", "getDeviceId=" + deviceId);
        return deviceId;
    }
}
