package com.yanzhenjie.permission.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.yanzhenjie.permission.SettingService;
import com.yanzhenjie.permission.source.Source;

/**
 * Stand-in for the settings service of the permission library: opens the app's page in the system
 * settings, where the user can grant what was denied.
 */
public class PermissionSetting implements SettingService {
    private final Source source;

    public PermissionSetting(Source source) {
        this.source = source;
    }

    /** Opens the settings page of this app. */
    @Override
    public void execute() {
        Context context = source.getContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        source.startActivity(intent);
    }

    /** The user declined to open the settings: nothing is opened. */
    @Override
    public void cancel() {
    }
}
