/*
 * Stand-in for Facebook Login's LoginManager, a sign-in service that is not rebuilt here: no
 * Facebook session is ever opened, so logging out has nothing to end.
 */
package com.facebook.login;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
