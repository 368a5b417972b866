// Stand-in for Mapbox's OfflineRegionStatus: the state of a region's download.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {
    private final boolean complete;

    OfflineRegionStatus(boolean complete) { this.complete = complete; }

    public boolean isComplete() { return complete; }
    public boolean isRequiredResourceCountPrecise() { return true; }
}
