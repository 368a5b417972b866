// Stand-in for Mapbox's RenderMode: how the device location is drawn.
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {
    private RenderMode() {}

    public static final int COMPASS = 1;
}
