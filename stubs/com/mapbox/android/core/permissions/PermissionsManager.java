// Stand-in for Mapbox's PermissionsManager: asks Android for the location permissions and tells the listener the result.
package com.mapbox.android.core.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {
    private static final int REQUEST_CODE = 0;
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final PermissionsListener listener;

    public PermissionsManager(PermissionsListener listener) { this.listener = listener; }

    public static boolean areLocationPermissionsGranted(Context context) {
        for (String p : LOCATION) if (ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED) return true;
        return false;
    }

    public void requestLocationPermissions(Activity activity) {
        List<String> explain = new ArrayList<>();
        for (String p : LOCATION) if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) explain.add(p);
        if (!explain.isEmpty()) listener.onExplanationNeeded(explain);
        ActivityCompat.requestPermissions(activity, LOCATION, REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        boolean granted = false;
        // Any granted result counts as granted here, whereas Mapbox's PermissionsManager reports
        // granted only when the first result is granted.
        for (int r : grantResults) granted |= r == PackageManager.PERMISSION_GRANTED;
        listener.onPermissionResult(granted);
    }
}
