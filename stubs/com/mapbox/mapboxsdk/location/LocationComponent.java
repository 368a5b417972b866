// Stand-in for Mapbox's LocationComponent: once activated, gives the device location through the fused location stand-in (Android's LocationManager); keeps its modes; nothing is drawn.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import com.google.android.gms.location.LocationServices;

public final class LocationComponent {
    private Context context;
    private boolean enabled;
    private int cameraMode, renderMode;

    public void activateLocationComponent(LocationComponentActivationOptions options) { context = options.context; }

    public Location getLastKnownLocation() {
        return context == null ? null : LocationServices.getFusedLocationProviderClient(context).getLastLocation().getResult();
    }

    public void setLocationComponentEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isLocationComponentEnabled() { return enabled; }
    public void setCameraMode(int mode) { cameraMode = mode; }
    public int getCameraMode() { return cameraMode; }
    public void setRenderMode(int mode) { renderMode = mode; }
    public int getRenderMode() { return renderMode; }
}
