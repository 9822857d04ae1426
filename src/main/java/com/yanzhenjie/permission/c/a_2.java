package com.yanzhenjie.permission.c;

import android.content.Context;
import android.content.Intent;

public class a_2 extends b {

    private Context a;

    public a_2(Context context) {
        this.a = context;
    }

    @Override
    public Context a() {
        return a;
    }

    @Override
    public void a(Intent intent) {
        // A non-Activity context may need FLAG_ACTIVITY_NEW_TASK on the intent.
        a.startActivity(intent);
    }
}
