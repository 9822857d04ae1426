/*
 * A text field that tells an optional listener about each key event it receives before the input
 * method does. The event is then passed on as usual, so the listener only observes it and cannot
 * consume it.
 */
package com.torvovex.candyworld.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackEditText extends EditText {
    private KeyPreImeListener keyImeListener;

    public BackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (this.keyImeListener != null)
            this.keyImeListener.onKeyPreIme(keyCode, event);
        // Returning false keeps the default pre-IME handling, so the listener cannot stop a key
        // such as back from closing the keyboard.
        return false;
    }

    public void setKeyImeChangeListener(KeyPreImeListener listener) {
        this.keyImeListener = listener;
    }

    public interface KeyPreImeListener {
        void onKeyPreIme(int keyCode, KeyEvent event);
    }
}
