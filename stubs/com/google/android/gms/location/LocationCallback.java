// Stand-in for Google Play services' LocationCallback: receives location updates (and keeps the LocationManager listeners that bring them).
package com.google.android.gms.location;

import android.location.LocationListener;
import java.util.ArrayList;
import java.util.List;

public abstract class LocationCallback {
    final List<LocationListener> listeners = new ArrayList<>();

    public void onLocationResult(LocationResult locationResult) {}
}
