// Stand-in for Firebase's FirebaseInstanceId: the push token is a random UUID made on the device once and kept in SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instancia = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() { return instancia; }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences p = FirebaseApp.contexto.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = p.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            p.edit().putString("token", token).apply();
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
