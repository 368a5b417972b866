/*
 * Backs a ViewPager with a list of image URLs, creating one ImageView per page and loading it
 * through Picasso with the desierto drawable as fallback. The page object returned by
 * instantiateItem is the view itself, which lets isViewFromObject compare by identity and
 * destroyItem remove that same view.
 */
package cdi.jlge.com.circuitosturisticos.Adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cdi.jlge.com.circuitosturisticos.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ImageAdapter extends PagerAdapter {
    private final ArrayList<String> urls;
    private final Context mContext;

    public ImageAdapter(Context context, ArrayList<String> urls) {
        mContext = context;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        // The page count follows the URL list, which must not be null.
        return urls.size();
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        container.getRootView().findViewById(position);
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Picasso.with(mContext)
                .load(urls.get(position))
                .error(R.drawable.desierto)
                .fit()
                .centerInside()
                .into(imageView);

        // Index 0 puts the new page first among the container's children; the pager finds it
        // through the returned object, not through its child order.
        container.addView(imageView, 0);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((ImageView) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity works because instantiateItem returns the ImageView it added.
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {


    }

    @Override
    public Parcelable saveState() {
        return null;
    }

}
