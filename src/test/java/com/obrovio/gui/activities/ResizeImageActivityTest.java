package com.obrovio.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.plugins.PluginHost;
import com.obrovio.gui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResizeImageActivityTest {

    /** The resize runs in an AsyncTask; its result reaches the screen through the main looper. */
    private static void waitForResolution(ResizeImageActivity activity, String expected) throws InterruptedException {
        TextView resolution = activity.findViewById(R.id.resolutionTextValue);
        PluginHost.waitFor(() -> expected.contentEquals(resolution.getText()));
    }

    @Test
    public void imageIsResizedToTheChosenPercentage() throws Exception {
        File image = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "big.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(400, 200, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ResizeImageActivity.class)
                .putExtra(ResizeImageActivity.EXTRA_IMAGE_PATH, image.getPath());
        ActivityController<ResizeImageActivity> controller = Robolectric.buildActivity(ResizeImageActivity.class, intent);
        // Robolectric's showDialog builds dialogs with onCreateDialog(int) only; this screen's dialog
        // comes from onCreateDialog(int, Bundle), so the progress dialog is handed to the shadow
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(controller.get()), "dialogForId");
        dialogs.put(1, new Dialog(ApplicationProvider.getApplicationContext()));
        ResizeImageActivity activity = controller.setup().get();
        waitForResolution(activity, "400x200");

        // the bar's 40 is 50 % (the bar starts at 10 %)
        SeekBar bar = activity.findViewById(R.id.seekResizeBar);
        bar.setProgress(40);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitForResolution(activity, "200x100");
        activity.findViewById(R.id.buttonOk).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(image.getPath(), shadowOf(activity).getResultIntent().getStringExtra(ResizeImageActivity.EXTRA_IMAGE_PATH));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        assertEquals(200, options.outWidth);
        assertEquals(100, options.outHeight);
    }

    /** A file named .jpg that is no image: the screen says so and offers no resize to save. */
    @Test
    public void undecodableImageIsNotSupported() throws Exception {
        File image = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write("not an image".getBytes());
        }
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ResizeImageActivity.class)
                .putExtra(ResizeImageActivity.EXTRA_IMAGE_PATH, image.getPath());
        ResizeImageActivity activity = Robolectric.buildActivity(ResizeImageActivity.class, intent).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtImageNotSupported).getVisibility());
        assertFalse(activity.findViewById(R.id.buttonOk).isEnabled());
        assertEquals("not an image".length(), image.length());
    }
}
