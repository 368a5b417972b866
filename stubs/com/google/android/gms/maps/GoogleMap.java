// Stand-in for Google Maps' GoogleMap: keeps markers, polylines, camera, listeners and the info-window adapter; no rendering. clickMarker, clickInfoWindow, clickPolyline and clickMap act as a user's taps.
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies every camera change at once, so animateCamera jumps where the real map animates;
 * setMyLocationEnabled only stores a flag, while the real map needs a location permission and
 * throws SecurityException without it.
 */
public class GoogleMap {
    public interface InfoWindowAdapter { View getInfoWindow(Marker marker); View getInfoContents(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }

    private final Fragment fragment;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private InfoWindowAdapter adapter;
    private OnInfoWindowClickListener infoWindowClick;
    private OnMarkerClickListener markerClick;
    private OnPolylineClickListener polylineClick;
    private OnMapClickListener mapClick;
    private Marker infoMarker;
    private View infoView;
    private boolean myLocation;

    GoogleMap(Fragment fragment) { this.fragment = fragment; }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, options);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options);
        polylines.add(p);
        return p;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        hideInfoWindow(infoMarker);
    }

    public CameraPosition getCameraPosition() { return camera; }
    public void moveCamera(CameraUpdate update) { camera = update.apply(camera); }
    public void animateCamera(CameraUpdate update) { moveCamera(update); }
    public Projection getProjection() { return new Projection(camera, fragment.getView()); }
    public UiSettings getUiSettings() { return uiSettings; }
    public void setMyLocationEnabled(boolean enabled) { myLocation = enabled; }
    public boolean isMyLocationEnabled() { return myLocation; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { this.adapter = adapter; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClick = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClick = l; }
    public void setOnPolylineClickListener(OnPolylineClickListener l) { polylineClick = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClick = l; }

    /** Opens the marker's info window, built by the adapter (getInfoWindow, else getInfoContents) as the map does; it counts as shown once built. */
    public void showInfoWindow(Marker m) {
        View v = adapter == null ? null : adapter.getInfoWindow(m);
        // With no adapter, or an adapter that returns null from both methods, the view stays null,
        // while the real map then shows its default window with title and snippet.
        infoView = v != null || adapter == null ? v : adapter.getInfoContents(m);
        infoMarker = m;
    }

    public void hideInfoWindow(Marker m) {
        if (m != null && m == infoMarker) { infoMarker = null; infoView = null; }
    }

    public boolean isInfoWindowShown(Marker m) { return m != null && m == infoMarker; }

    // Test access: what the map holds, and taps as a user would make them.
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public View getInfoWindowView() { return infoView; }

    /** A tap on a marker: the listener first; unless it consumes the tap, the camera centres on the marker and its info window opens. */
    public void clickMarker(Marker m) {
        if (markerClick != null && markerClick.onMarkerClick(m)) return;
        moveCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
        m.showInfoWindow();
    }

    public void clickInfoWindow() {
        if (infoMarker != null && infoWindowClick != null) infoWindowClick.onInfoWindowClick(infoMarker);
    }

    public void clickPolyline(Polyline p) {
        if (p.isClickable() && polylineClick != null) polylineClick.onPolylineClick(p);
    }

    public void clickMap(LatLng point) {
        hideInfoWindow(infoMarker);
        if (mapClick != null) mapClick.onMapClick(point);
    }
}
