package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the QQ SDK's handle (share service, not rebuilt): this machine has no QQ app, so
 * isSupportSSOLogin answers false; the parameters of each share are kept in shared.
 */
public class Tencent {
    public final List<Bundle> shared = new ArrayList<Bundle>();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSupportSSOLogin(Activity activity) {
        return false;
    }

    public void shareToQQ(Activity activity, Bundle params, Object listener) {
        shared.add(params);
    }
}
