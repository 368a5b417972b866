// Stand-in for Google Sign-In's GoogleSignInClient: its sign-in intent opens the stand-in SignInActivity.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context contexto;

    GoogleSignInClient(Context contexto) { this.contexto = contexto; }

    public Intent getSignInIntent() { return new Intent(contexto, SignInActivity.class); }

    public void signOut() {}
}
