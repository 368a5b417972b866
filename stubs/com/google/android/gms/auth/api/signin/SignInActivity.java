// Stand-in for the device's sign-in screen (Google Sign-In and Facebook login): returns the device's first account of the asked type.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tipo = getIntent().getStringExtra("type");
        AccountManager am = AccountManager.get(this);
        Account[] cuentas = am.getAccountsByType(tipo == null ? "com.google" : tipo);
        if (cuentas.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("account", cuentas[0]).putExtra("email", cuentas[0].name)
                    .putExtra("name", am.getUserData(cuentas[0], "name")));
        }
        finish();
    }
}
