// Stand-in for Mapbox's LatLngBounds: the box around the points included in its Builder (at least two).
package com.mapbox.mapboxsdk.geometry;

public final class LatLngBounds {
    private final double north, east, south, west;

    private LatLngBounds(double north, double east, double south, double west) {
        this.north = north; this.east = east; this.south = south; this.west = west;
    }

    public LatLng getCenter() { return new LatLng((north + south) / 2, (east + west) / 2); }

    public static final class Builder {
        private int count;
        private double north = -90, east = -180, south = 90, west = 180;

        public Builder include(LatLng p) {
            count++;
            north = Math.max(north, p.getLatitude());
            south = Math.min(south, p.getLatitude());
            east = Math.max(east, p.getLongitude());
            west = Math.min(west, p.getLongitude());
            return this;
        }

        public LatLngBounds build() {
            // Fewer than two points throw IllegalStateException here, whereas Mapbox's Builder
            // throws its own InvalidLatLngBoundsException.
            if (count < 2) throw new IllegalStateException("Cannot create a LatLngBounds from " + count + " items");
            return new LatLngBounds(north, east, south, west);
        }
    }
}
