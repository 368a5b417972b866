// Stand-in for Mapbox's Style: the map style set by its URI (no tiles are drawn).
package com.mapbox.mapboxsdk.maps;

public class Style {
    public interface OnStyleLoaded { void onStyleLoaded(Style style); }

    private final String uri;

    Style(String uri) { this.uri = uri; }

    public String getUri() { return uri; }
}
