package com.yanzhenjie.permission;

import android.app.Activity;
import android.os.Bundle;

/**
 * Part of the stand-in for the permission library: a screen without a view that shows the
 * system's permission request and hands the answer back to the request that started it.
 */
public class PermissionActivity extends Activity {
    static final String PERMISSIONS = "permissions";
    static MRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(PERMISSIONS), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
        MRequest finished = request;
        request = null;
        if (finished != null) finished.finish();
    }
}
