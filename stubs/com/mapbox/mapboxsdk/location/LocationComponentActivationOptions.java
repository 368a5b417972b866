// Stand-in for Mapbox's LocationComponentActivationOptions: the context and style a LocationComponent is activated with.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponentActivationOptions {
    final Context context;
    final Style style;

    private LocationComponentActivationOptions(Context context, Style style) { this.context = context; this.style = style; }

    public static Builder builder(Context context, Style style) { return new Builder(context, style); }

    public static final class Builder {
        private final Context context;
        private final Style style;

        Builder(Context context, Style style) { this.context = context; this.style = style; }

        /**
         * This builds with any style, whereas Mapbox's build throws unless the style is fully
         * loaded.
         */
        public LocationComponentActivationOptions build() { return new LocationComponentActivationOptions(context, style); }
    }
}
