package com.yanzhenjie.permission;

import java.util.List;

/**
 * Stand-in for the obfuscated action of the permission library: gets the permissions that were
 * granted, or those that were denied.
 */
public interface a_2 {
    void a(List<String> permissions);
}
