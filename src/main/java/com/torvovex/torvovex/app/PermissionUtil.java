/*
 * Requests runtime permissions through AndPermission and reports success to one static
 * PermissionCallback, which must be set beforehand with setCallback. A grant goes straight to the
 * callback. A denial first turns the denied names into display labels and runs direct checks on
 * record-audio and read-phone-state, which can end handling quietly or report it as a grant.
 * Otherwise a permanently denied set opens a dialog that leads to the settings screen, and any
 * other denial requests the same permissions again. Because the callback is static, the most
 * recent setCallback serves every pending request.
 */
package com.torvovex.torvovex.app;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.torvovex.torvovex.widget.PermissionDialogFragment;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.SettingService;

import java.util.List;

public class PermissionUtil {

    /**
     * The Actions run when AndPermission delivers the result; start() at the end launches the
     * request, and this method returns without waiting for it.
     */
    public static void request(Context context, final FragmentManager fragmentManager, final String... permissions) {
        AndPermission.with(context).permission(permissions).onGranted(new Action()
        {
            @Override
            public void onAction(List<String> permissions)
            {
                // With no callback registered, a grant is dropped silently.
                if (callback != null) {
                    callback.onGranted();
                }
            }
        }).onDenied(new Action()
        {
            @Override
            public void onAction(List<String> permissions)
            {
                // transformText maps permission names to display labels, so the checks below
                // compare labels, not permission strings.
                List<String> deniedMsg = Permission.transformText(context, permissions);
                if (deniedMsg != null && deniedMsg.size() > 0) {
                    for (int i=0; i<deniedMsg.size(); i++) {
                        // A microphone label is checked directly; if recording is in fact allowed,
                        // the handler returns with neither a callback nor a dialog.
                        if (deniedMsg.get(i).equals("麦克风")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                                // Outside an incoming binder call, Binder.getCallingUid returns
                                // this process's own uid, so this asks about the app itself.
                                if (appOpsManager != null && appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_RECORD_AUDIO, Binder.getCallingUid(),
                                        context.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                                    return;
                                }
                            }
                            // A second check for the same label, which also covers devices below
                            // KitKat.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                               return;
                            }
                        }
                        // Any label that reaches this point while read-phone-state is granted ends
                        // handling as if the request had succeeded, even though AndPermission
                        // reported a denial.
                        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            if (callback != null) {
                                callback.onGranted();
                            }
                            return;
                        }

                    }
                }

                // Permanently denied permissions can no longer be prompted for, so the user gets
                // the dialog; otherwise the system prompt is shown again.
                if(AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                    PermissionDeniedHandler pdm = new PermissionDeniedHandler(context, fragmentManager);
                    pdm.showDeniedDialog(permissions);
                } else {
                    // Here permissions holds only the denied ones, so only those are asked for
                    // again; the retry runs through these same handlers and repeats until they are
                    // granted or become permanently denied.
                    PermissionUtil.request(context, fragmentManager, permissions.toArray(new String[0]));
                }
            }
        }).start();

    }

    /**
     * Builds and shows the dialog for permanently denied permissions, using the context and
     * FragmentManager that were handed to request.
     */
    public static final class PermissionDeniedHandler
    {
        private final Context context;
        private final FragmentManager fragmentManager;

        PermissionDeniedHandler(Context context, FragmentManager fragmentManager)
        {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        void showDeniedDialog(List<String> permissions) {
            Permission.transformText(context, permissions);

            final SettingService setting = AndPermission.permissionSetting(context);

            PermissionDialogFragment confirmDialog = PermissionDialogFragment.newInstance("权限申请失败",
                    "去设置",
                    "",
                    "您拒绝了我们必要的一些权限，已经没法愉快的玩耍了，请在设置中授权！");
            // Each button calls its own method on the SettingService, then dismisses
            // the dialog.
            confirmDialog
                    .setCallback(new PermissionDialogFragment.Callback() {
                        @Override
                        public void onLeftClick(String input, PermissionDialogFragment fragment) {
                            setting.execute();
                            fragment.dismiss();
                        }

                        @Override
                        public void onRightClick(String input, PermissionDialogFragment fragment) {
                            setting.cancel();
                            fragment.dismiss();
                        }

                    })
                    .show(fragmentManager, "permission");
        }
    }

    /**
     * Static and shared by all requests; while it is null, grants go unreported.
     */
    private static PermissionCallback callback;

    public static void setCallback(PermissionCallback aCallback) {
        callback = aCallback;
    }

    public interface PermissionCallback
    {
        void onGranted();
    }
}
