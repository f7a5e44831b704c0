/*
 * Shows a swipeable pager of images from file paths passed in the launching intent, or a short
 * toast before closing when none are given. Callers put the paths under EXTRA_IMAGE_PATHS_LIST and
 * may add a message under EXTRA_NO_IMAGES_MESSAGE. onCreate reads both, then either binds a
 * FilePagerAdapter to the pager or finishes.
 */
package com.obrovio.gui.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.obrovio.gui.R;
import com.obrovio.utils.LocaleHelper;

import java.util.List;

import ru.truba.touchgallery.GalleryWidget.FilePagerAdapter;
import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;

public class GalleryFileActivity extends Activity {
    public final static String EXTRA_NO_IMAGES_MESSAGE = "noImagesMessage";
    public final static String EXTRA_IMAGE_PATHS_LIST = "imagePathsList";

    /**
     * Fallback text, replaced by the caller's extra when one is present.
     */
    String mNoImagesMessage = "Could not show the images.";
    private GalleryViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        List<String> imagePaths = null;
        Bundle extras = getIntent().getExtras();
        if (extras!=null) {
            imagePaths = extras.getStringArrayList(EXTRA_IMAGE_PATHS_LIST);
            mNoImagesMessage = extras.getString(EXTRA_NO_IMAGES_MESSAGE, mNoImagesMessage);
        }
        // A missing extra and an empty list both lead to the toast and finish.
        if (imagePaths!=null && imagePaths.size()>0) {
            FilePagerAdapter adapter = new FilePagerAdapter(this,imagePaths);
            mViewPager = findViewById(R.id.viewer);
            // Keeps up to three pages on each side of the current one alive, so nearby images are
            // not rebuilt on every swipe.
            mViewPager.setOffscreenPageLimit(3);
            mViewPager.setAdapter(adapter);
        }
        else {
            Toast.makeText(this,mNoImagesMessage,Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources are then resolved through the context returned by LocaleHelper instead of the
        // raw base.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
