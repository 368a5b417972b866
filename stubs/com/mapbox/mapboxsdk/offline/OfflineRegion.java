// Stand-in for Mapbox's OfflineRegion: a stored region with its id and metadata; with no tile server, an activated download is reported complete on the main thread.
package com.mapbox.mapboxsdk.offline;

import android.content.SharedPreferences;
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
    private final long id;
    private final byte[] metadata;
    private OfflineRegionObserver observer;

    OfflineRegion(SharedPreferences store, long id, byte[] metadata) {
        this.store = store;
        this.id = id;
        this.metadata = metadata;
    }

    public long getID() { return id; }
    public byte[] getMetadata() { return metadata; }
    public void setObserver(OfflineRegionObserver observer) { this.observer = observer; }

    public void setDownloadState(int state) {
        if (state == STATE_ACTIVE) post(() -> { if (observer != null) observer.onStatusChanged(new OfflineRegionStatus(true)); });
    }

    public void delete(final OfflineRegionDeleteCallback callback) {
        store.edit().remove(String.valueOf(id)).apply();
        post(callback::onDelete);
    }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
