package com.obrovio.gui.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obrovio.core.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The legacy custom camera (android.hardware.Camera with CameraPreview). Extras: imagePath (the
 * JPEG to write), imageQuality (JPEG quality, default 100), texts (ResolutionText, FlashText,
 * SavingPhotoMessageText, SavingPhotoTitleText, SettingsText), minResolution ("WIDTHxHEIGHT": the
 * smallest picture size at least that large is used, else the largest). RESULT_OK once the JPEG
 * is written at imagePath.
 */
public class CameraActivity extends Activity {

    private static final String[] FLASH_MODES = {Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO};

    private Camera mCamera;
    private CameraPreview mPreview;
    private String mImagePath;
    private int mImageQuality;
    private HashMap<String, String> mTexts = new HashMap<>();
    private int mFlashIndex = 0;
    private Button mButtonFlash;
    private ProgressDialog mSavingDialog;
    private Camera.Parameters mSavedParameters;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        Intent intent = getIntent();
        mImagePath = intent.getStringExtra("imagePath");
        mImageQuality = intent.getIntExtra("imageQuality", 100);
        if (intent.getSerializableExtra("texts") != null) {
            mTexts = (HashMap<String, String>) intent.getSerializableExtra("texts");
        }

        mCamera = Camera.open();
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setJpegQuality(mImageQuality);
        Camera.Size size = choosePictureSize(parameters.getSupportedPictureSizes(), intent.getStringExtra("minResolution"));
        if (size != null) {
            parameters.setPictureSize(size.width, size.height);
        }
        mCamera.setParameters(parameters);

        mPreview = new CameraPreview(this, 0);
        mPreview.setCamera(mCamera);
        ((FrameLayout) findViewById(R.id.camera_preview)).addView(mPreview);

        mButtonFlash = findViewById(R.id.button_flash);
        updateFlashButton();
        mButtonFlash.setOnClickListener(v -> {
            mFlashIndex = (mFlashIndex + 1) % FLASH_MODES.length;
            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(FLASH_MODES[mFlashIndex]);
            mCamera.setParameters(p);
            updateFlashButton();
        });

        Button settings = findViewById(R.id.button_settings);
        settings.setText(text("SettingsText", "Settings"));
        settings.setOnClickListener(v -> showResolutionDialog());

        findViewById(R.id.button_capture).setOnClickListener(v -> capture());
    }

    private String text(String key, String defaultText) {
        String value = mTexts.get(key);
        return value != null ? value : defaultText;
    }

    private void updateFlashButton() {
        mButtonFlash.setText(text("FlashText", "Flash") + ": " + FLASH_MODES[mFlashIndex]);
    }

    private void showResolutionDialog() {
        final List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
        String[] items = new String[sizes.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = sizes.get(i).width + "x" + sizes.get(i).height;
        }
        new AlertDialog.Builder(this)
                .setTitle(text("ResolutionText", "Resolution"))
                .setItems(items, (dialog, which) -> {
                    Camera.Parameters p = mCamera.getParameters();
                    p.setPictureSize(sizes.get(which).width, sizes.get(which).height);
                    mCamera.setParameters(p);
                })
                .show();
    }

    private void capture() {
        mSavingDialog = ProgressDialog.show(this, text("SavingPhotoTitleText", ""), text("SavingPhotoMessageText", ""), true);
        mCamera.takePicture(null, null, (data, camera) -> {
            try (FileOutputStream out = new FileOutputStream(mImagePath)) {
                out.write(data);
                setResult(RESULT_OK, new Intent().putExtra("imagePath", mImagePath));
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
            }
            mSavingDialog.dismiss();
            finish();
        });
    }

    static Camera.Size choosePictureSize(List<Camera.Size> sizes, String minResolution) {
        if (sizes == null || sizes.isEmpty()) return null;
        List<Camera.Size> sorted = new ArrayList<>(sizes);
        sorted.sort((a, b) -> Long.compare((long) a.width * a.height, (long) b.width * b.height));
        if (minResolution != null && minResolution.matches("\\d+x\\d+")) {
            String[] parts = minResolution.split("x");
            long min = Long.parseLong(parts[0]) * Long.parseLong(parts[1]);
            for (Camera.Size size : sorted) {
                if ((long) size.width * size.height >= min) return size;
            }
        }
        return sorted.get(sorted.size() - 1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mCamera == null) {
            mCamera = Camera.open();
            if (mSavedParameters != null) {
                mCamera.setParameters(mSavedParameters);
            }
            mPreview.setCamera(mCamera);
        }
    }

    @Override
    protected void onStop() {
        if (mCamera != null) {
            mSavedParameters = mCamera.getParameters();
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
        super.onDestroy();
    }
}
