// Stand-in for Mapbox's OfflineRegionError: a download error (never raised here, as downloads always complete).
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {
    private OfflineRegionError() {}
}
