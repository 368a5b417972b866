// Stand-in for Google Play services' SettingsClient: location settings are satisfied when Android's GPS provider is enabled.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> checkLocationSettings(LocationSettingsRequest request) {
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? Tasks.<Void>forResult(null)
                : Tasks.<Void>forException(new Exception("Location settings are not satisfied"));
    }
}
