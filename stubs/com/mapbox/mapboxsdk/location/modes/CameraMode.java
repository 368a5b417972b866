// Stand-in for Mapbox's CameraMode: how the camera follows the device location.
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {
    private CameraMode() {}

    public static final int TRACKING = 1;
}
