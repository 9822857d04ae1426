package com.flyco.dialog.listener;

/**
 * Stand-in for the click listener of a dialog button.
 */
public interface OnBtnClickL {
    void onBtnClick();
}
