/*
 * Stand-in for ScanActivity of the app's native scan library (com.scanlibrary, the custom document
 * crop), which no registry serves. The library finds the page's edges with OpenCV and lets the user
 * move the four corners; this one starts with the corners on the image's own corners (no edge
 * detection), moves the nearest corner to where the user touches, and on "Scan" cuts the four-sided
 * area out and straightens it into a rectangle (a perspective mapping), writes it as a JPEG in the
 * app's cache and answers its file URI under "scannedResult".
 * Started with the image's URI as the intent's data, as the app starts it. Its button has the id
 * scanButton (res/values/scan_ids.xml), as in the library.
 */
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ScanActivity extends Activity {
    private Bitmap source;
    /** The corners in image pixels: top-left, top-right, bottom-right, bottom-left (x, y pairs). */
    final float[] corners = new float[8];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            source = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            source = null;
        }
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        float w = source.getWidth(), h = source.getHeight();
        float[] full = {0, 0, w, 0, w, h, 0, h};
        System.arraycopy(full, 0, corners, 0, 8);

        ImageView image = new ImageView(this);
        image.setImageBitmap(source);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                float[] p = {event.getX(), event.getY()};
                Matrix toImage = new Matrix();
                image.getImageMatrix().invert(toImage);
                toImage.mapPoints(p);
                moveNearestCorner(p[0], p[1]);
            }
            return true;
        });
        Button scan = new Button(this);
        scan.setText("Scan");
        scan.setId(getResources().getIdentifier("scanButton", "id", getPackageName()));
        scan.setOnClickListener(v -> scan());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(scan, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    void moveNearestCorner(float x, float y) {
        int nearest = 0;
        for (int i = 1; i < 4; i++) {
            if (Math.hypot(corners[2 * i] - x, corners[2 * i + 1] - y) < Math.hypot(corners[2 * nearest] - x, corners[2 * nearest + 1] - y)) {
                nearest = i;
            }
        }
        corners[2 * nearest] = Math.max(0, Math.min(source.getWidth(), x));
        corners[2 * nearest + 1] = Math.max(0, Math.min(source.getHeight(), y));
    }

    private void scan() {
        int width = (int) Math.round(Math.max(dist(0, 1), dist(3, 2)));
        int height = (int) Math.round(Math.max(dist(0, 3), dist(1, 2)));
        Bitmap cropped = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Matrix warp = new Matrix();
        warp.setPolyToPoly(corners, 0, new float[]{0, 0, width, 0, width, height, 0, height}, 0, 4);
        new Canvas(cropped).drawBitmap(source, warp, new Paint(Paint.FILTER_BITMAP_FLAG));
        File dir = new File(getCacheDir(), "scanned");
        dir.mkdirs();
        File out = new File(dir, "scanned_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream stream = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("scannedResult", Uri.fromFile(out)));
        finish();
    }

    private double dist(int a, int b) {
        return Math.hypot(corners[2 * a] - corners[2 * b], corners[2 * a + 1] - corners[2 * b + 1]);
    }
}
