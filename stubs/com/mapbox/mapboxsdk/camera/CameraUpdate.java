// Stand-in for Mapbox's CameraUpdate: a new camera target and, optionally, zoom.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Double zoom;

    CameraUpdate(LatLng target, Double zoom) { this.target = target; this.zoom = zoom; }

    public CameraPosition apply(CameraPosition c) {
        return new CameraPosition(target, zoom != null ? zoom : c.zoom);
    }
}
