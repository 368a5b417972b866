// Stand-in for Google Play services' LocationRequest: what the code asks for; FusedLocationProviderClient hands on every fix, so priority and intervals are taken but not applied.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setPriority(int priority) { return this; }
    public LocationRequest setInterval(long millis) { return this; }
    public LocationRequest setFastestInterval(long millis) { return this; }
}
