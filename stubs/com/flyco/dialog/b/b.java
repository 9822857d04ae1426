package com.flyco.dialog.b;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stand-in for the obfuscated click listener of an action sheet item.
 */
public interface b {
    void a(AdapterView<?> parent, View view, int position, long id);
}
