// Stand-in for Google Maps' UiSettings: keeps the my-location button setting.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean myLocationButton = true;

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
}
