/*
 * Reads the launch intent's extras into fields, then pushes them onto the PainterView, so
 * setExtras must run before initializeControls. The options menu's done item starts visible only
 * when a background image was loaded; otherwise the painter listener toggles it as drawing
 * progresses. Choosing done saves the drawing to the requested path and returns RESULT_OK with
 * that path, while up-navigation finishes without setting a result, so the caller sees
 * RESULT_CANCELED. Color and stroke width survive recreation through the instance-state bundle.
 */
package com.obrovio.gui.painter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obrovio.gui.R;
import com.obrovio.gui.views.PainterView;
import com.obrovio.utils.LocaleHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.thebluealliance.spectrum.SpectrumDialog;

import java.io.File;
import java.io.IOException;

public class PainterActivity extends AppCompatActivity {

    /**
     * Extra keys the caller uses to configure this screen; COLOR and STROKE_WIDTH also double as
     * keys in the saved instance state and in results read in onActivityResult.
     */
    public static final String IMAGE_KEY = "Image";
    public static final String SIGNATURE = "Signature";
    public static final String IMAGE_PATH = "ImagePath";
    public static final String COMPRESS_FORMAT = "compressFormat";
    public static final String COLOR = "color";
    public static final String STROKE_WIDTH = "strokeWidth";
    public static final String CANVAS_TITLE = "canvasTitle";
    public static final String SIGNATURE_TITLE = "signatureTitle";
    public static final String CHOOSE_COLOR_TITLE = "chooseColorTitle";
    public static final String STROKE_WIDTH_TITLE = "strokeWidthTitle";
    public static final String BACKGROUND_IMAGE_PATH = "backgroundImagePath";
    public static final String BACKGROUND_IMAGE_BASE64 = "backgroundImageBase64";


    PainterView mPainter;
    FloatingActionButton mButtonClear;
    boolean mIsSignature = false;
    String mImagePath;
    String mChooseColorTitleText;
    String mStrokeWidthTitleText;

    int color = Color.BLACK;
    float strokeWidth = 6.0f;
    File mBgImageFile;
    String mBgImageBase64;
    Bitmap.CompressFormat mCompressFormat;

    boolean hasBackgroundImage = false;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why the painter listener checks it
     * before touching it.
     */
    MenuItem itemDone = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_painter);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setExtras();

        initializeControls();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mIsSignature) {
            getMenuInflater().inflate(R.menu.painter_signature, menu);
        } else {
            getMenuInflater().inflate(R.menu.painter, menu);
        }

        // The item is kept so the listener can show or hide it later; without a background image
        // the user must draw first.
        this.itemDone = menu.findItem(R.id.action_done);
        if (!hasBackgroundImage) {
            this.itemDone.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_done) {
            saveAndFinish();
        } else if (itemId == R.id.action_stroke) {
            openStrokeWidthDialog();
        } else if (itemId == R.id.action_color) {
            openColorDialog();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for request code 1 is applied, and both extras are read as ints, so a
        // fractional stroke width would arrive truncated.
        if (resultCode == RESULT_OK && requestCode == 1) {
            int color = data.getExtras().getInt(COLOR);
            int strokeWidth = data.getExtras().getInt(STROKE_WIDTH);
            mPainter.setColor(color);
            mPainter.setStrokeWidth(strokeWidth);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onRestoreInstanceState, which runs after onCreate, so these values override
        // whatever the intent extras set on the painter.
        outState.putInt(COLOR, mPainter.getColor());
        outState.putFloat(STROKE_WIDTH, mPainter.getStrokeWidth());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int pColor = savedInstanceState.getInt(COLOR);
        float pStrokeWith = savedInstanceState.getFloat(STROKE_WIDTH);
        mPainter.setColor(pColor);
        mPainter.setStrokeWidth(pStrokeWith);
    }

    private void setExtras() {
        Bundle extras = getIntent().getExtras();
        mImagePath = extras.getString(IMAGE_PATH);
        mIsSignature = extras.getBoolean(SIGNATURE, false);
        Resources res = getResources();
        // A caller-supplied title wins; a missing extra falls back to the string resource.
        mChooseColorTitleText = extras.getString(CHOOSE_COLOR_TITLE) != null ? extras.getString(CHOOSE_COLOR_TITLE) : res.getString(R.string.choose_color_title);
        mStrokeWidthTitleText = extras.getString(STROKE_WIDTH_TITLE) != null ? extras.getString(STROKE_WIDTH_TITLE) : res.getString(R.string.stroke_width_title);

        String bgImagePath = extras.getString(BACKGROUND_IMAGE_PATH);
        if (bgImagePath != null) {
            // A file path is stored only when the extra is present; initializeControls prefers it
            // over the base64 image when both are given.
            mBgImageFile = new File(bgImagePath);
        }
        mBgImageBase64 = extras.getString(BACKGROUND_IMAGE_BASE64);

        if (mIsSignature) {
            // Signatures are always captured in landscape, either way up per the sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setTitle(extras.getString(SIGNATURE_TITLE) != null ? extras.getString(SIGNATURE_TITLE) : res.getString(R.string.signature_title));
        }
        else {
            setTitle(extras.getString(CANVAS_TITLE) != null ? extras.getString(CANVAS_TITLE) : res.getString(R.string.canvas_title));
            // A regular canvas is locked to whichever orientation the device is in at launch,
            // still allowing the sensor to flip it within that orientation.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        // The int extra indexes the enum's declared constants, so it must lie within their count;
        // a missing extra gives 0, the first constant.
        mCompressFormat = Bitmap.CompressFormat.values()[extras.getInt(COMPRESS_FORMAT, 0)];
        // Without a COLOR extra the field default, black, is kept.
        color = extras.getInt(COLOR, color);
        float strokeWidth = extras.getFloat(STROKE_WIDTH, this.strokeWidth);
        // Non-positive widths are ignored: an extra of 0 leaves the default 6.0, while 3.5
        // replaces it.
        if (strokeWidth > 0)
            this.strokeWidth = strokeWidth;
    }

    private void initializeControls() {
        mPainter = findViewById(R.id.painterView);
        mButtonClear = findViewById(R.id.fab_clear);
        mButtonClear.setOnClickListener(mButtonClick);

        // Fields filled by setExtras are applied here, so calling this before setExtras would push
        // defaults instead.
        mPainter.setCompressFormat(mCompressFormat);
        mPainter.setColor(color);
        mPainter.setStrokeWidth(this.strokeWidth);

        // Signature and plain canvas both fill the parent and get the listener that reveals done;
        // a background image keeps the layout size and marks done as visible from the start.
        if (mIsSignature) {
            mPainter.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mPainter.setPainterListener(mPainterListener);
        } else if (mBgImageFile != null) {
            mPainter.setBackgroundImage(mBgImageFile);
            hasBackgroundImage = true;
        } else if (mBgImageBase64 != null) {
            mPainter.setBackgroundImage(mBgImageBase64);
            hasBackgroundImage = true;
        } else {
            mPainter.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mPainter.setPainterListener(mPainterListener);
        }
    }

    private void openStrokeWidthDialog() {
        PainterStrokeWidthDialog strokeWidthDialog = new PainterStrokeWidthDialog();
        strokeWidthDialog.setOnStrokeWidthSelectedListener(new PainterStrokeWidthDialog.OnStrokeWidthSelectedListener() {
            @Override
            public void onStrokeWidthSelected(int strokeWidth) {
                mPainter.setStrokeWidth(strokeWidth);
            }
        });
        // The dialog works in ints, so a width of 6.5 is shown as 6.
        strokeWidthDialog.setStrokeWidth((int) mPainter.getStrokeWidth());
        // Show stroke width dialog
        strokeWidthDialog.show(getSupportFragmentManager(), "StrokeWidthDialog");
    }

    private void openColorDialog() {
        new SpectrumDialog.Builder(this)
                .setSelectedColor(mPainter.getColor())
                .setColors(R.array.colors)
                .setTitle(mChooseColorTitleText)
                .setOnColorSelectedListener(new SpectrumDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(boolean positiveResult, @ColorInt int color) {
                        mPainter.setColor(color);
                    }
                })
                .build().show(getSupportFragmentManager(), "ColorPicker");
    }

    /**
     * Created as a field initializer, so it already exists when initializeControls attaches it
     * during onCreate.
     */
    private View.OnClickListener mButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fab_clear) {
                mPainter.clear();
            }
        }
    };

    /**
     * On IOException the activity stays open and shows the message, letting the user retry.
     */
    private void saveAndFinish() {
        try {
            mPainter.save(mImagePath);
            // getIntent returns the same Intent object each time, so the path added here is
            // included in the result set on the next line.
            Intent intent = getIntent();
            intent.putExtra(IMAGE_PATH, mImagePath);
            setResult(RESULT_OK, getIntent());
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Show the done action only once enough has been drawn
    private PainterView.PainterListener mPainterListener = path -> {
        // The threshold is strict: a value of 1000 keeps done hidden, 1001 shows it, and dropping
        // back to 1000 or below hides it again.
        if (path > 1000) {
            if (itemDone != null && !itemDone.isVisible()) {
                itemDone.setVisible(true);
            }
        } else {
            if (itemDone != null && itemDone.isVisible()) {
                itemDone.setVisible(false);
            }
        }
    };

}
