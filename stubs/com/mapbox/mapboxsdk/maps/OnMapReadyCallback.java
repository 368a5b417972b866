// Stand-in for Mapbox's OnMapReadyCallback: receives the MapboxMap once it is ready.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
