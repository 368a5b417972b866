// Stand-in for the Facebook SDK's GraphRequest "me": answers the asked fields from the signed-in device account
// (email = account name when it is an address, other fields = its AccountManager user data; missing ones absent), on
// the main thread; with no network the request fails and the object is null.
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final Account cuenta;
    private final GraphJSONObjectCallback callback;
    private Bundle parametros = new Bundle();

    private GraphRequest(Account cuenta, GraphJSONObjectCallback callback) { this.cuenta = cuenta; this.callback = callback; }

    public static GraphRequest newMeRequest(Account accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) { parametros = parameters; }

    public void executeAsync() {
        AccountManager am = AccountManager.get(FacebookSdk.contexto);
        Map<String, String> campos = new HashMap<>();
        for (String campo : parametros.getString("fields", "").split(",")) {
            campo = campo.trim();
            String valor = campo.equals("email") ? (cuenta.name.contains("@") ? cuenta.name : null) : am.getUserData(cuenta, campo);
            if (valor != null) campos.put(campo, valor);
        }
        NetworkInfo red = ((ConnectivityManager) FacebookSdk.contexto.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final JSONObject me = red != null && red.isConnected() ? new JSONObject(campos) : null;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse(me)));
    }
}
