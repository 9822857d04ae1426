/*
 * Collects permissions and actions; start() reports at once when none is missing, else parks
 * itself in PermissionActivity.request, whose answer calls finish(); a permission counts as denied
 * unless granted and passing StrictChecker.
 */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.yanzhenjie.permission.checker.StrictChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in for the permission library: the request that PermissionActivity answers.
 */
class MRequest implements Request {
    private final Context context;
    private final List<String> permissions = new ArrayList<>();
    private Action granted;
    private Action denied;

    MRequest(Context context) {
        this.context = context;
    }

    @Override
    public Request permission(String... names) {
        permissions.addAll(Arrays.asList(names));
        return this;
    }

    @Override
    public Request onGranted(Action granted) {
        this.granted = granted;
        return this;
    }

    @Override
    public Request onDenied(Action denied) {
        this.denied = denied;
        return this;
    }

    @Override
    public void start() {
        if (deniedPermissions().isEmpty()) {
            finish();
        } else {
            PermissionActivity.request = this;
            Intent intent = new Intent(context, PermissionActivity.class)
                    .putExtra(PermissionActivity.PERMISSIONS, deniedPermissions().toArray(new String[0]));
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    void finish() {
        List<String> deniedPermissions = deniedPermissions();
        if (deniedPermissions.isEmpty()) {
            if (granted != null) granted.onAction(permissions);
        } else if (denied != null) {
            denied.onAction(deniedPermissions);
        }
    }

    private List<String> deniedPermissions() {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                    || !StrictChecker.hasPermission(context, permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }
}
