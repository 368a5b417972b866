// Stand-in for Firebase's FirebaseApp: keeps the application context for FirebaseInstanceId.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static Context contexto;

    public static void initializeApp(Context context) { contexto = context.getApplicationContext(); }
}
