/*
 * Stand-in for FilePagerAdapter of TouchGallery (ru.truba.touchgallery), which no registry serves:
 * one page per image file, decoded to the screen size and shown fitted in an ImageView.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class FilePagerAdapter extends PagerAdapter {
    private final Context mContext;
    private final List<String> mResources;

    public FilePagerAdapter(Context context, List<String> resources) {
        mContext = context;
        mResources = resources;
    }

    @Override
    public int getCount() {
        return mResources.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        String path = mResources.get(position);
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= metrics.widthPixels && options.outHeight / (sample * 2) >= metrics.heightPixels) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        ImageView view = new ImageView(mContext);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(BitmapFactory.decodeFile(path, options));
        view.setTag(path);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
