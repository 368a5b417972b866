// Stand-in for Google Play services' FusedLocationProviderClient: hands on to Android's LocationManager (GPS and network providers); updates go on until removed.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newer of the providers' last known locations; null if there is none. */
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String p : PROVIDERS) {
            Location l = manager.getAllProviders().contains(p) ? manager.getLastKnownLocation(p) : null;
            if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
        }
        return Tasks.forResult(last);
    }

    /** Every fix of the GPS and network providers reaches the callback on the looper (the request's intervals are not applied). */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        for (String p : PROVIDERS)
            if (manager.getAllProviders().contains(p)) {
                LocationListener l = loc -> callback.onLocationResult(new LocationResult(Collections.singletonList(loc)));
                callback.listeners.add(l);
                manager.requestLocationUpdates(p, 0, 0, l, looper);
            }
    }

    /** Stops the updates requested for this callback. */
    public void removeLocationUpdates(LocationCallback callback) {
        for (LocationListener l : callback.listeners) manager.removeUpdates(l);
        callback.listeners.clear();
    }
}
