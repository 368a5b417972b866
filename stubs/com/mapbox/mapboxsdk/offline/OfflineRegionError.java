// Stand-in for Mapbox's OfflineRegionError: a download error (raised here when the device is offline).
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {
    OfflineRegionError() {}
}
