package com.yanzhenjie.permission.source;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the source of the permission library: the context that starts its screens.
 */
public abstract class Source {

    public abstract Context getContext();

    public abstract void startActivity(Intent intent);
}
