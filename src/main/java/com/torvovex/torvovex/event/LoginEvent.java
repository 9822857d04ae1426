/*
 * Carries a login flag that is set directly or derived from a user, who counts as logged in when
 * hasNickname is true.
 */
package com.torvovex.torvovex.event;

import com.torvovex.torvovex.model.UserInfo;

public class LoginEvent {
    private boolean isLogin;

    public LoginEvent(UserInfo user) {
        isLogin = user.hasNickname();
    }

    public LoginEvent(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public boolean isLogin() {
        return isLogin;
    }

}
