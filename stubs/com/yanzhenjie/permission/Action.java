package com.yanzhenjie.permission;

import java.util.List;

/**
 * Stand-in for the action of the permission library: gets the permissions that were granted, or
 * those that were denied.
 */
public interface Action {
    void onAction(List<String> permissions);
}
