// Stand-in for Mapbox's entry point: keeps the access token (no Mapbox server is reached).
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static String accessToken;

    private Mapbox() {}

    public static synchronized Mapbox getInstance(Context context, String token) {
        accessToken = token;
        return new Mapbox();
    }

    public static String getAccessToken() { return accessToken; }
}
