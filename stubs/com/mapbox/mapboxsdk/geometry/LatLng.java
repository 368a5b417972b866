// Stand-in for Mapbox's LatLng: a latitude/longitude pair in degrees.
package com.mapbox.mapboxsdk.geometry;

public class LatLng {
    private final double latitude, longitude;

    public LatLng(double latitude, double longitude) { this.latitude = latitude; this.longitude = longitude; }
    public LatLng(LatLng other) { this(other.latitude, other.longitude); }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
}
