// Stand-in for Google Maps' Polyline: a line drawn on a GoogleMap, with its tag.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed once made; the real polyline also has setters and remove.
 */
public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color, jointType;
    private final boolean clickable;
    private Object tag;

    public Polyline(PolylineOptions o) {
        points = new ArrayList<>(o.points);
        width = o.width;
        color = o.color;
        jointType = o.jointType;
        clickable = o.clickable;
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public float getWidth() { return width; }
    public int getColor() { return color; }
    public int getJointType() { return jointType; }
    public boolean isClickable() { return clickable; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
}
