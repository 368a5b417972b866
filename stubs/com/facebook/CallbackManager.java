// Stand-in for the Facebook SDK's CallbackManager: hands the stand-in sign-in screen's result to the registered login callback.
package com.facebook;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public static final int REQUEST_LOGIN = 0xface;
    public FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_LOGIN || callback == null) return false;
        Account cuenta = data == null ? null : (Account) data.getParcelableExtra("account");
        // Failures reach onCancel here; the Facebook SDK reports login errors through onError
        // instead.
        if (resultCode == Activity.RESULT_OK && cuenta != null) callback.onSuccess(new LoginResult(cuenta));
        else callback.onCancel();
        return true;
    }
}
