package com.yanzhenjie.permission;

/**
 * Stand-in for the request of the permission library: the permissions to ask for and the actions
 * that get the answer.
 */
public interface Request {

    /** The permissions to ask for, one name each. */
    Request permission(String... permissions);

    Request onGranted(Action granted);

    Request onDenied(Action denied);

    /** Asks for the permissions that are not granted yet, then tells the result. */
    void start();
}
