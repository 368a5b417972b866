// Stand-in for Mapbox's OfflineRegion: a stored region with its id and metadata; with no tile server, an activated download is reported complete on the main thread, or as an error when the device is offline.
package com.mapbox.mapboxsdk.offline;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class OfflineRegion {
    public static final int STATE_ACTIVE = 1;

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);
        void onError(OfflineRegionError error);
        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();
        void onError(String error);
    }

    private final SharedPreferences store;
    private final ConnectivityManager red;
    private final long id;
    private final byte[] metadata;
    private OfflineRegionObserver observer;

    OfflineRegion(SharedPreferences store, ConnectivityManager red, long id, byte[] metadata) {
        this.store = store;
        this.red = red;
        this.id = id;
        this.metadata = metadata;
    }

    public long getID() { return id; }
    public byte[] getMetadata() { return metadata; }
    public void setObserver(OfflineRegionObserver observer) { this.observer = observer; }

    public void setDownloadState(int state) {
        // Other states are ignored here, and one complete status is sent at once, whereas Mapbox
        // downloads the tiles, sends repeated progress statuses, and pauses on STATE_INACTIVE.
        if (state == STATE_ACTIVE) post(() -> {
            NetworkInfo n = red.getActiveNetworkInfo();
            if (observer != null && n != null && n.isConnected()) observer.onStatusChanged(new OfflineRegionStatus(true));
            else if (observer != null) observer.onError(new OfflineRegionError());
        });
    }

    public void delete(final OfflineRegionDeleteCallback callback) {
        store.edit().remove(String.valueOf(id)).apply();
        post(callback::onDelete);
    }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
