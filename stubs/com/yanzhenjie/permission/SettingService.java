package com.yanzhenjie.permission;

/**
 * Stand-in for the settings service of the permission library: the app's page in the system
 * settings, where the user can grant what was denied.
 */
public interface SettingService {

    /** Opens the settings page of this app. */
    void execute();

    /** The user declined to open the settings. */
    void cancel();
}
