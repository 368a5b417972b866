// Stand-in for Mapbox's OfflineManager: creates, lists and deletes offline regions with their metadata, kept in the app's SharedPreferences across starts; callbacks run on the main thread.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Base64;
import java.util.Map;
import java.util.TreeMap;

public class OfflineManager {
    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);
        void onError(String error);
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);
        void onError(String error);
    }

    private static final String NEXT_ID = "next_id";
    private final SharedPreferences store;
    private final ConnectivityManager red;

    private OfflineManager(Context context) {
        store = context.getSharedPreferences("mapbox_offline_regions", Context.MODE_PRIVATE);
        red = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Each call makes a new manager here, whereas Mapbox's getInstance keeps one shared instance.
     */
    public static OfflineManager getInstance(Context context) { return new OfflineManager(context); }

    /**
     * The definition is ignored and only the metadata is stored, whereas Mapbox downloads the
     * region's tiles from the definition.
     */
    public void createOfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata, final CreateOfflineRegionCallback callback) {
        long id = store.getLong(NEXT_ID, 1);
        store.edit().putLong(NEXT_ID, id + 1)
                .putString(String.valueOf(id), metadata == null ? "" : Base64.encodeToString(metadata, Base64.NO_WRAP)).apply();
        final OfflineRegion region = new OfflineRegion(store, red, id, metadata);
        OfflineRegion.post(() -> callback.onCreate(region));
    }

    public void listOfflineRegions(final ListOfflineRegionsCallback callback) {
        TreeMap<Long, OfflineRegion> regions = new TreeMap<>();
        for (Map.Entry<String, ?> e : store.getAll().entrySet()) {
            if (e.getKey().equals(NEXT_ID)) continue;
            long id = Long.parseLong(e.getKey());
            regions.put(id, new OfflineRegion(store, red, id, Base64.decode((String) e.getValue(), Base64.NO_WRAP)));
        }
        final OfflineRegion[] list = regions.values().toArray(new OfflineRegion[0]);
        OfflineRegion.post(() -> callback.onList(list));
    }
}
