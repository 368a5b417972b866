// Stand-in for the Facebook SDK's LoginManager: no session is kept (each login asks the sign-in screen again), so logOut does nothing.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager instancia = new LoginManager();

    public static LoginManager getInstance() { return instancia; }

    public void logOut() {}
}
