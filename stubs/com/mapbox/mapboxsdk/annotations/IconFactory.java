// Stand-in for Mapbox's IconFactory: marker icons from bitmaps.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public final class IconFactory {
    private IconFactory() {}

    public static IconFactory getInstance(Context context) { return new IconFactory(); }

    public Icon fromBitmap(Bitmap bitmap) { return new Icon(bitmap); }
}
