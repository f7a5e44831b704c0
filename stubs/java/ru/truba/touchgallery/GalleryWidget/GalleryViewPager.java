/*
 * Stand-in for GalleryViewPager of TouchGallery (ru.truba.touchgallery), which no registry serves.
 * The library's pager adds pinch-zoom of the current page; here it is a plain ViewPager.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class GalleryViewPager extends ViewPager {
    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
