// Stand-in for the Facebook SDK's LoginButton: a Button whose click opens the stand-in sign-in screen for a
// "com.facebook" device account; the result reaches the registered callback through CallbackManager.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.SignInActivity;

import java.util.List;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            Context c = getContext();
            while (!(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            ((Activity) c).startActivityForResult(new Intent(c, SignInActivity.class).putExtra("type", "com.facebook"),
                    CallbackManager.REQUEST_LOGIN);
        });
    }

    public void setLoginText(String texto) { setText(texto); }

    public void setReadPermissions(List<String> permisos) {}

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.callback = callback;
    }
}
