package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Stand-in for the obfuscated settings service of the permission library: opens the app's page
 * in the system settings, where the user can grant what was denied.
 */
public class j {
    private final com.yanzhenjie.permission.c.b source;

    j(Context context) {
        source = new com.yanzhenjie.permission.c.a_2(context);
    }

    /** Opens the settings page of this app. */
    public void a() {
        Context context = source.a();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        source.a(intent);
    }

    /** The user declined to open the settings: nothing is opened. */
    public void b() {
    }
}
