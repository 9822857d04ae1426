package com.yanzhenjie.permission.c;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the obfuscated source of the permission library: the context that starts its
 * screens.
 */
public abstract class b {

    public abstract Context a();

    public abstract void a(Intent intent);
}
