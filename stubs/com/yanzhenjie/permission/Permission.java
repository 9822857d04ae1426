/*
 * Maps each permission to a fixed group label and ignores the context, unlike the library, which
 * takes these labels from its localised string resources.
 */
package com.yanzhenjie.permission;

import android.Manifest;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the permission names of the permission library: turns permissions into
 * the names of their groups that a user reads.
 */
public class Permission {

    /** One name for each group among the permissions, in their order. */
    public static List<String> transformText(Context context, List<String> permissions) {
        List<String> names = new ArrayList<>();
        for (String permission : permissions) {
            String name;
            switch (permission) {
                case Manifest.permission.READ_CALENDAR:
                case Manifest.permission.WRITE_CALENDAR:
                    name = "日历";
                    break;
                case Manifest.permission.CAMERA:
                    name = "相机";
                    break;
                case Manifest.permission.READ_CONTACTS:
                case Manifest.permission.WRITE_CONTACTS:
                case Manifest.permission.GET_ACCOUNTS:
                    name = "通讯录";
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    name = "位置信息";
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    name = "麦克风";
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                case Manifest.permission.CALL_PHONE:
                    name = "电话";
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    name = "存储空间";
                    break;
                default:
                    name = permission;
            }
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }
}
