// Stand-in for android-gif-drawable's GifImageView: a plain ImageView (GIFs show as still images; decoding them needs an Android-only native library).
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) { super(context, attrs); }
}
