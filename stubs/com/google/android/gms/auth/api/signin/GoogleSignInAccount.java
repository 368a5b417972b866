// Stand-in for Google Sign-In's GoogleSignInAccount: the e-mail and name the sign-in screen gave.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email, nombre;

    GoogleSignInAccount(String email, String nombre) { this.email = email; this.nombre = nombre; }

    public String getEmail() { return email; }

    public String getGivenName() { return nombre; }
}
