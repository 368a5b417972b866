// Stand-in for the Facebook SDK's FacebookSdk: keeps the application context (GraphRequest reads accounts through it).
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    static Context contexto;

    public static void sdkInitialize(Context context) { contexto = context; }
}
