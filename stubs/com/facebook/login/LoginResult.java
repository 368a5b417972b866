// Stand-in for the Facebook SDK's LoginResult: its access token is the device account the sign-in screen gave.
package com.facebook.login;

import android.accounts.Account;

public class LoginResult {
    private final Account cuenta;

    public LoginResult(Account cuenta) { this.cuenta = cuenta; }

    public Account getAccessToken() { return cuenta; }
}
