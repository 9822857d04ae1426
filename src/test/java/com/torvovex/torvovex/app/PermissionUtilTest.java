/*
 * Exercises PermissionUtil.request for camera and contacts on a Robolectric Activity, with a
 * callback that counts grants. When both permissions are already granted, the callback fires at
 * once. Otherwise request starts the library's PermissionActivity, and denyRequest plays that
 * screen answering with two denials, then drains the main looper. After a denial the tests find
 * the PermissionDialogFragment under the tag "permission" and press its left button, which either
 * opens the app's settings or closes the dialog.
 */
package com.torvovex.torvovex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.torvovex.torvovex.widget.PermissionDialogFragment;
import com.torvovex.www.R;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Runtime permissions through PermissionUtil and the permission library stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionUtilTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS};
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * How many times the grant callback ran; every test except the first expects 0.
     */
    private int granted;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Each grant adds one, so a count of 1 means the callback ran exactly once.
        PermissionUtil.setCallback(() -> granted++);
    }

    /** The user answers the system request that PermissionUtil started with a denial. */
    private void denyRequest() {
        // The next started activity is the permission request; its permissions extra must hold
        // both names in order.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(PERMISSIONS, request.getStringArrayExtra("permissions"));
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        // Request code 1, with one denial for each of the two permissions.
        screen.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedPermissionsReachTheCallback() {
        // Granting both up front lets request call back without starting any screen, which is why
        // no wait follows.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(PERMISSIONS);
        PermissionUtil.request(activity, activity.getFragmentManager(), PERMISSIONS);
        assertEquals(1, granted);
    }

    @Test
    public void permissionsDeniedForGoodOpenTheSettingsFromTheDialog() {
        PermissionUtil.request(activity, activity.getFragmentManager(), PERMISSIONS);
        denyRequest();
        Dialog dialog = ((PermissionDialogFragment) activity.getFragmentManager().findFragmentByTag("permission")).getDialog();
        assertEquals("权限申请失败", ((TextView) dialog.findViewById(R.id.mTvTitle)).getText().toString());
        dialog.findViewById(R.id.mBtnLeft).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The left button opens this app's details page in system settings, addressed by a
        // package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertEquals(0, granted);
    }

    @Test
    public void theDialogRecreatedWithItsScreenStillCloses() {
        PermissionUtil.request(activity, activity.getFragmentManager(), PERMISSIONS);
        denyRequest();
        // recreate destroys and rebuilds the activity, and the fragment comes back under the same
        // tag. Its button must still dismiss it, so no fragment is left once the looper drains.
        Activity recreated = controller.recreate().get();
        Dialog dialog = ((PermissionDialogFragment) recreated.getFragmentManager().findFragmentByTag("permission")).getDialog();
        dialog.findViewById(R.id.mBtnLeft).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recreated.getFragmentManager().findFragmentByTag("permission"));
    }

    @Test
    public void permissionsDeniedOnceAreAllAskedForAgain() {
        for (String permission : PERMISSIONS) {
            // With a rationale to show for every permission, a denial is not final, and request
            // asks again; each denyRequest checks that both permissions are in the new request.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        PermissionUtil.request(activity, activity.getFragmentManager(), PERMISSIONS);
        denyRequest();
        denyRequest();
        assertEquals(0, granted);
    }
}
