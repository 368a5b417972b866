// Stand-in for Google Maps' Projection: Web Mercator from the camera to the map view's pixels (256 dp world at zoom 0).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Maps points by Web Mercator from target and zoom alone; the real projection also applies tilt
 * and bearing.
 */
public class Projection {
    private final CameraPosition camera;
    private final View view;

    Projection(CameraPosition camera, View view) { this.camera = camera; this.view = view; }

    public Point toScreenLocation(LatLng p) {
        double scale = 256 * Math.pow(2, camera.zoom) * (view == null ? 1 : view.getResources().getDisplayMetrics().density);
        int w = view == null ? 0 : view.getWidth(), h = view == null ? 0 : view.getHeight();
        return new Point((int) Math.round((x(p) - x(camera.target)) * scale + w / 2.0),
                (int) Math.round((y(p) - y(camera.target)) * scale + h / 2.0));
    }

    private static double x(LatLng p) { return (p.longitude + 180) / 360; }

    private static double y(LatLng p) {
        double s = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
