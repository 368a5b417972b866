// Stand-in for Google Maps' JointType: how polyline segments are joined.
package com.google.android.gms.maps.model;

public final class JointType {
    private JointType() {}

    public static final int DEFAULT = 0;
    public static final int BEVEL = 1;
    public static final int ROUND = 2;
}
