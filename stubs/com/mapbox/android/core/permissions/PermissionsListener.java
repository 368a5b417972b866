// Stand-in for Mapbox's PermissionsListener: told the outcome of a location permission request.
package com.mapbox.android.core.permissions;

import java.util.List;

public interface PermissionsListener {
    void onExplanationNeeded(List<String> permissionsToExplain);
    void onPermissionResult(boolean granted);
}
