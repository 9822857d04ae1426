package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the obfuscated entry of the permission library: asks the framework for runtime
 * permissions (through PermissionActivity) and tells the granted or the denied action.
 */
public class b_2 {

    public static Request b(Context context) {
        return new Request(context);
    }

    /** Whether one of the denied permissions may not be asked for again ("never ask again"). */
    public static boolean a(Context context, List<String> deniedPermissions) {
        if (!(context instanceof Activity)) return false;
        for (String permission : deniedPermissions) {
            if (!((Activity) context).shouldShowRequestPermissionRationale(permission)) return true;
        }
        return false;
    }

    public static j a(Context context) {
        return new j(context);
    }

    public static class Request {
        private final Context context;
        private final List<String> permissions = new ArrayList<>();
        private a_2 granted;
        private a_2 denied;

        Request(Context context) {
            this.context = context;
        }

        /** The permissions to ask for, one name each. */
        public Request a(String... names) {
            permissions.addAll(Arrays.asList(names));
            return this;
        }

        public Request a(a_2 granted) {
            this.granted = granted;
            return this;
        }

        public Request b(a_2 denied) {
            this.denied = denied;
            return this;
        }

        /** Asks for the permissions that are not granted yet, then tells the result. */
        public void a() {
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
                if (granted != null) granted.a(permissions);
            } else if (denied != null) {
                denied.a(deniedPermissions);
            }
        }

        private List<String> deniedPermissions() {
            List<String> deniedPermissions = new ArrayList<>();
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                        || !com.yanzhenjie.permission.a.l.a(context, permission)) {
                    deniedPermissions.add(permission);
                }
            }
            return deniedPermissions;
        }
    }
}
