// Stand-in for Google Maps' PolylineOptions: builder of a polyline's points, width, colour, joints and clickability.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width = 10;
    int color = 0xff000000, jointType = JointType.DEFAULT;
    boolean clickable;

    public PolylineOptions add(LatLng... p) { points.addAll(Arrays.asList(p)); return this; }
    public PolylineOptions width(float w) { width = w; return this; }
    public PolylineOptions color(int c) { color = c; return this; }
    public PolylineOptions jointType(int j) { jointType = j; return this; }
    public PolylineOptions clickable(boolean c) { clickable = c; return this; }
}
