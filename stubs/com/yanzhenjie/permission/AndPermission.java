package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;

import com.yanzhenjie.permission.setting.PermissionSetting;
import com.yanzhenjie.permission.source.ContextSource;

import java.util.List;

/**
 * Stand-in for the entry of the permission library: asks the framework for runtime permissions
 * (through PermissionActivity) and tells the granted or the denied action.
 */
public class AndPermission {

    public static Request with(Context context) {
        return new MRequest(context);
    }

    /** Whether one of the denied permissions may not be asked for again ("never ask again"). */
    public static boolean hasAlwaysDeniedPermission(Context context, List<String> deniedPermissions) {
        if (!(context instanceof Activity)) return false;
        for (String permission : deniedPermissions) {
            if (!((Activity) context).shouldShowRequestPermissionRationale(permission)) return true;
        }
        return false;
    }

    public static SettingService permissionSetting(Context context) {
        return new PermissionSetting(new ContextSource(context));
    }
}
