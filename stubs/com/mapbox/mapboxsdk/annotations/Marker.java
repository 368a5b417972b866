// Stand-in for Mapbox's Marker: a marker placed on a MapboxMap.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class Marker {
    /**
     * These stay fixed once built, whereas Mapbox's Marker has setters to change them.
     */
    private final LatLng position;
    private final String title, snippet;
    private final Icon icon;

    Marker(LatLng position, String title, String snippet, Icon icon) {
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.icon = icon;
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public Icon getIcon() { return icon; }
}
