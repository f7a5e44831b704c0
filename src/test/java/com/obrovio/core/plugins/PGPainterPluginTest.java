package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.obrovio.core.globals.Path;
import com.obrovio.gui.R;
import com.obrovio.gui.painter.PainterActivity;
import com.obrovio.gui.views.PainterView;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * PGPainterPlugin's drawing and signature jobs, with PainterActivity run on the intent the plugin
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PGPainterPluginTest {

    @Test
    public void drawingIsSavedOverEachKindOfBackground() throws Exception {
        PluginHost host = new PluginHost();
        // 200x100 sets the 2:1 proportion the canvas must take.
        byte[] png = png(200, 100);
        File background = new File(Path.getTemporaryDir(), "background.png");
        background.getParentFile().mkdirs();
        Files.write(background.toPath(), png);
        // Three backgrounds: a file path, the same image as Base64 (also saved to the gallery),
        // and none.
        String[] requests = {
                new JSONObject().put("backgroundImage", background.getPath()).put("compressFormat", 1).toString(),
                new JSONObject().put("backgroundImageBase64", Base64.getEncoder().encodeToString(png)).put("compressFormat", 1)
                        .put("saveToGallery", true).toString(),
                "{}",
        };
        for (String request : requests) {
            // Each request goes in quoted, as a JSON string inside the array, not as an object.
            PluginHost.Call call = host.exec("PGPainterPlugin", "GetImageFromPaint", "[" + JSONObject.quote(request) + "]");
            ShadowActivity.IntentForResult started = host.nextStarted();
            PainterActivity painter = Robolectric.buildActivity(PainterActivity.class, started.intent).setup().get();
            PainterView canvas = painter.findViewById(R.id.painterView);
            boolean blank = request.equals("{}");
            if (!blank) {
                // the canvas takes the background's proportions
                assertEquals(2.0, canvas.getWidth() / (double) canvas.getHeight(), 0.05);
            }
            // Runs queued main-looper work so the toolbar menu is built before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            MenuItem done = ((Toolbar) painter.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done);
            // Done shows at once over a background but stays hidden on a blank canvas until
            // something is drawn.
            assertEquals(!blank, done.isVisible());
            draw(canvas);
            assertTrue(done.isVisible());

            shadowOf(painter).clickMenuItem(R.id.action_done);
            assertEquals(Activity.RESULT_OK, shadowOf(painter).getResultCode());
            // The painter's own result is passed on to the plugin.
            host.answer(started, Activity.RESULT_OK, shadowOf(painter).getResultIntent());

            PluginResult result = call.await();
            assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
            JSONObject answer = new JSONObject(result.getMessage());
            File image = new File(answer.getString("path"));
            // A blank canvas is answered as JPEG; backgrounds with compressFormat 1 are answered
            // as PNG.
            assertTrue(image.getPath(), image.getName().endsWith(blank ? ".jpg" : ".png"));
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.getPath(), size);
            // The saved image has the canvas' pixel width.
            assertEquals(canvas.getWidth(), size.outWidth);
            // size is in KB, rounded to the nearest.
            assertEquals(Math.round(image.length() / 1024.0), answer.getLong("size"));
            // Only the request with saveToGallery leaves a copy in the gallery directory.
            assertEquals(request.contains("saveToGallery"), new File(Path.getGalleryDir(painter), image.getName()).exists());
        }
    }

    @Test
    public void cancelledSignatureAnswersNullWhenAsked() throws Exception {
        PluginHost host = new PluginHost();
        // [type, format (1 = PNG), stroke width, notify on cancel]
        PluginHost.Call call = host.exec("PGPainterPlugin", "GetSignature", "[\"signature\", 1, 4, true]");
        ShadowActivity.IntentForResult started = host.nextStarted();
        assertTrue(started.intent.getBooleanExtra(PainterActivity.SIGNATURE, false));
        assertTrue(started.intent.getStringExtra(PainterActivity.IMAGE_PATH).endsWith(".png"));
        PainterActivity painter = Robolectric.buildActivity(PainterActivity.class, started.intent).setup().get();
        // The stroke width argument of 4 reaches the brush.
        assertEquals(4f, ((PainterView) painter.findViewById(R.id.painterView)).getStrokeWidth(), 0);

        // Home leaves without saving. With notify on cancel set, the answer is OK with a null
        // message.
        shadowOf(painter).clickMenuItem(android.R.id.home);
        assertTrue(painter.isFinishing());
        host.answer(started, painter);
        PluginResult answer = call.await();
        assertNotNull(answer);
        assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, answer.getMessageType());
    }

    @Test
    public void colourAndStrokeDialogsSetTheBrush() throws Exception {
        Intent intent = new Intent().putExtra(PainterActivity.IMAGE_PATH, new File(Path.getTemporaryDir(), "x.png").getPath());
        PainterActivity painter = Robolectric.buildActivity(PainterActivity.class, intent).setup().get();
        PainterView canvas = painter.findViewById(R.id.painterView);
        int[] palette = painter.getResources().getIntArray(R.array.colors);

        shadowOf(painter).clickMenuItem(R.id.action_color);
        // Lets the dialog fragment attach before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment colours = (androidx.fragment.app.DialogFragment)
                painter.getSupportFragmentManager().findFragmentByTag("ColorPicker");
        View spectrum = colours.getDialog().findViewById(com.thebluealliance.spectrum.R.id.palette);
        // a tap on the palette's second colour chooses it and closes the dialog
        ((android.view.ViewGroup) ((android.view.ViewGroup) spectrum).getChildAt(0)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(palette[1], canvas.getColor());

        shadowOf(painter).clickMenuItem(R.id.action_stroke);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment stroke = (androidx.fragment.app.DialogFragment)
                painter.getSupportFragmentManager().findFragmentByTag("StrokeWidthDialog");
        ((android.widget.SeekBar) stroke.getDialog().findViewById(R.id.seek_stroke_width)).setProgress(11);
        ((androidx.appcompat.app.AlertDialog) stroke.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12f, canvas.getStrokeWidth(), 0);
        // The dialogs leave the painter open.
        assertFalse(painter.isFinishing());
    }

    /** A finger stroke zigzagging across the canvas. */
    private static void draw(View canvas) {
        long t = SystemClock.uptimeMillis();
        // Last pixel column and row, so every touch stays inside the view.
        int w = canvas.getWidth() - 1, h = canvas.getHeight() - 1;
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 1; i <= 12; i++) {
            // Odd steps touch the right edge and even steps the left, each h/12 lower, making
            // twelve segments down the canvas.
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, i % 2 == 0 ? 0 : w, i * h / 12f, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 0, h, 0));
    }

    private static byte[] png(int width, int height) throws Exception {
        // Drawn with java.awt, since only the encoded bytes are needed.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
