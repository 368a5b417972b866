// Stand-in for Mapbox's MapboxMap: keeps style, markers, polylines, camera and the location component; no rendering. selectMarker opens a marker's info window (the adapter's view, added to the MapView) as a tap on it does.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import java.util.ArrayList;
import java.util.List;

public class MapboxMap {
    public interface InfoWindowAdapter { View getInfoWindow(Marker marker); }

    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final List<Style.OnStyleLoaded> waiting = new ArrayList<>();
    private final LocationComponent locationComponent = new LocationComponent();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private Style style;
    private InfoWindowAdapter adapter;
    private View infoWindow;

    MapboxMap(MapView mapView) { this.mapView = mapView; }

    /** The style loads on the main thread, then this callback and those waiting in getStyle run. */
    public void setStyle(final String uri, Style.OnStyleLoaded callback) {
        style = null;
        waiting.add(callback);
        new Handler(Looper.getMainLooper()).post(() -> {
            style = new Style(uri);
            List<Style.OnStyleLoaded> ready = new ArrayList<>(waiting);
            waiting.clear();
            for (Style.OnStyleLoaded c : ready) c.onStyleLoaded(style);
        });
    }

    public void getStyle(Style.OnStyleLoaded callback) {
        if (style != null) callback.onStyleLoaded(style); else waiting.add(callback);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = options.getMarker();
        markers.add(m);
        return m;
    }

    public void addPolyline(PolylineOptions options) { polylines.add(options); }

    public void clear() {
        deselectMarkers();
        markers.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() { return camera; }
    /**
     * The update is applied at once, whereas Mapbox's animateCamera moves the camera over time, so
     * its camera position reaches the target only when the animation ends.
     */
    public void animateCamera(CameraUpdate update) { camera = update.apply(camera); }
    public LocationComponent getLocationComponent() { return locationComponent; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { this.adapter = adapter; }

    public void selectMarker(Marker marker) {
        deselectMarkers();
        // With no adapter, or when the adapter returns null, nothing opens here, whereas Mapbox
        // then shows its default window with the marker's title and snippet.
        infoWindow = adapter == null ? null : adapter.getInfoWindow(marker);
        if (infoWindow != null) mapView.addView(infoWindow);
    }

    private void deselectMarkers() {
        if (infoWindow != null) mapView.removeView(infoWindow);
        infoWindow = null;
    }

    // Test access to what the map holds.
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<PolylineOptions> getPolylines() { return new ArrayList<>(polylines); }
}
