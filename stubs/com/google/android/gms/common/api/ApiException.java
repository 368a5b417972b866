// Stand-in for Google Play services' ApiException: a failed call (here: no account came back from sign-in).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String mensaje) { super(mensaje); }
}
