/*
 * Wraps a plain Context as a Source. getContext returns that context, and startActivity starts the
 * intent through it without adding anything to the intent.
 */
package com.yanzhenjie.permission.source;

import android.content.Context;
import android.content.Intent;

public class ContextSource extends Source {

    private Context mContext;

    public ContextSource(Context context) {
        this.mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void startActivity(Intent intent) {
        // A non-Activity context may need FLAG_ACTIVITY_NEW_TASK on the intent.
        mContext.startActivity(intent);
    }
}
