package com.obrovio.gui.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final String TAG = "CameraPreview";

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private boolean mHasAutoFocus = false;

    public CameraPreview(Context context, int cameraId) {
        super(context);
        // mCamera is always null at this point, so this call releases nothing; the camera is
        // supplied later through setCamera.
        stopPreviewAndFreeCamera();

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // deprecated setting
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            // Assumes setCamera was called with a camera before the surface exists; with null
            // mCamera this throws outside the IOException catch.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }


    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview is stopped here; the camera itself is not released.
        if (mCamera != null)
            mCamera.stopPreview();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        Log.d("surfaceChanged", "surfaceChanged");

        // Calls before the surface exists are skipped, since stopping or restarting the preview
        // needs a display target.
        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }
        try {
            // The preview must be stopped before parameters change; a failure here means none was
            // running.
            mCamera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // set preview size and make any resize, rotate or
        // reformatting changes here
        Camera.Parameters parameters = mCamera.getParameters();

        setPreviewSize(parameters, w, h);

        mCamera.setParameters(parameters);

        Camera.Size size = parameters.getPreviewSize();
        resizeView(size, w, h);

        // start preview with new settings
        try {
            mHolder.setKeepScreenOn(true);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e){
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Ownership stays with the caller; surfaceDestroyed only stops the preview and never releases
     * this camera.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
        if(mCamera != null)
            requestLayout();
    }

    private void stopPreviewAndFreeCamera() {

        if (mCamera != null) {
            // Call stopPreview() to stop updating the preview surface.
            mCamera.stopPreview();

            // Call release() to release the camera for use by other applications.
            mCamera.release();
            mCamera = null;
        }
    }

    private void setPreviewSize(final Camera.Parameters parameters, int w, int h) {
        int width = 0;
        int height = 0;

        for(Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // A supported size whose dimensions are the surface's swapped (e.g. 1080x1920 surface,
            // 1920x1080 size) is taken at once, matching a preview rotated to portrait.
            if (w == size.height && h == size.width) {
                width = size.width;
                height = size.height;
                break;
            }

            // Otherwise the widest supported size seen so far is kept as the fallback; if the list
            // is empty, 0x0 is requested.
            if(size.width > width) {
                width = size.width;
                height = size.height;
            }
        }

        parameters.setPreviewSize(width, height);
    }

    private void resizeView(final Camera.Size size, int w, int h) {
        // set the SurfaceView dimension to keep the aspect ratio
        if (size.width != h) {
            float ratio = (float) size.width / (float) size.height;
            int width = w;
            int height = (int) (ratio * width);

            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            setLayoutParams(layoutParams);
            Log.d("Size", String.valueOf(width) + "x" + String.valueOf(height));
        }
    }
}
