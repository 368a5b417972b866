// Stand-in for Mapbox's MarkerOptions: builder of a marker's position, title, snippet and icon.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class MarkerOptions {
    private LatLng position;
    private String title, snippet;
    private Icon icon;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions title(String t) { title = t; return this; }
    public MarkerOptions snippet(String s) { snippet = s; return this; }
    public MarkerOptions icon(Icon i) { icon = i; return this; }

    public Marker getMarker() { return new Marker(position, title, snippet, icon); }
}
