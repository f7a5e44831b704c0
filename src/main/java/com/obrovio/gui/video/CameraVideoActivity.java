package com.obrovio.gui.video;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obrovio.core.R;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.gui.camera.CameraPreview;
import com.vincent.videocompressor.VideoCompress;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The legacy custom video recorder. Extras: outputFilePath (directory ending in "/"),
 * outputFileName, maxTimeSD/maxTimeHD (seconds) and maxSizeSD/maxSizeHD (KB) for the two
 * qualities (defaults below), requestCompression (compress the recording before returning).
 * RESULT_OK once the video is at outputFilePath + outputFileName.
 */
public class CameraVideoActivity extends Activity {

    private static final int DEFAULT_MAX_TIME_SD = 60;
    private static final int DEFAULT_MAX_SIZE_SD = 15360;
    private static final int DEFAULT_MAX_TIME_HD = 30;
    private static final int DEFAULT_MAX_SIZE_HD = 15360;
    private static final int COMPRESS_QUALITY_MEDIUM = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Camera mCamera;
    private CameraPreview mPreview;
    private MediaRecorder mRecorder;
    private String mOutputPath;
    private boolean mHd = false;
    private int mMaxTimeSD, mMaxSizeSD, mMaxTimeHD, mMaxSizeHD;
    private boolean mRequestCompression;
    private long mStartTime;
    private Button mButtonRecord;
    private Button mButtonQuality;
    private TextView mTextTime;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - mStartTime) / 1000;
            mTextTime.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            mHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_video);
        Intent intent = getIntent();
        mOutputPath = intent.getStringExtra("outputFilePath") + intent.getStringExtra("outputFileName");
        mMaxTimeSD = intent.getIntExtra("maxTimeSD", DEFAULT_MAX_TIME_SD);
        mMaxSizeSD = intent.getIntExtra("maxSizeSD", DEFAULT_MAX_SIZE_SD);
        mMaxTimeHD = intent.getIntExtra("maxTimeHD", DEFAULT_MAX_TIME_HD);
        mMaxSizeHD = intent.getIntExtra("maxSizeHD", DEFAULT_MAX_SIZE_HD);
        mRequestCompression = intent.getBooleanExtra("requestCompression", false);

        mCamera = Camera.open();
        mPreview = new CameraPreview(this, 0);
        mPreview.setCamera(mCamera);
        ((FrameLayout) findViewById(R.id.video_preview)).addView(mPreview);

        mTextTime = findViewById(R.id.text_video_time);
        mButtonQuality = findViewById(R.id.button_quality);
        updateQualityButton();
        mButtonQuality.setOnClickListener(v -> {
            mHd = !mHd;
            updateQualityButton();
        });
        mButtonRecord = findViewById(R.id.button_record);
        mButtonRecord.setOnClickListener(v -> {
            if (mRecorder == null) {
                startRecording();
            } else {
                stopRecording();
            }
        });
    }

    private void updateQualityButton() {
        int seconds = mHd ? mMaxTimeHD : mMaxTimeSD;
        mButtonQuality.setText(String.format(Locale.US, "%s %d s / %d KB", mHd ? "HD" : "SD", seconds, mHd ? mMaxSizeHD : mMaxSizeSD));
    }

    private void startRecording() {
        mCamera.unlock();
        mRecorder = new MediaRecorder();
        mRecorder.setCamera(mCamera);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        if (mHd) {
            mRecorder.setVideoSize(1280, 720);
            mRecorder.setVideoEncodingBitRate(3000000);
        } else {
            mRecorder.setVideoSize(640, 480);
            mRecorder.setVideoEncodingBitRate(1000000);
        }
        mRecorder.setMaxDuration((mHd ? mMaxTimeHD : mMaxTimeSD) * 1000);
        mRecorder.setMaxFileSize((mHd ? mMaxSizeHD : mMaxSizeSD) * 1024L);
        mRecorder.setOnInfoListener((mr, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                    || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                stopRecording();
            }
        });
        mRecorder.setOutputFile(mOutputPath);
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            releaseRecorder();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mStartTime = SystemClock.elapsedRealtime();
        mButtonQuality.setEnabled(false);
        mButtonRecord.setText(getString(R.string.video_stop));
        mHandler.post(mTick);
    }

    private void stopRecording() {
        mHandler.removeCallbacks(mTick);
        try {
            mRecorder.stop();
        } catch (RuntimeException ignored) {
            // stopped right after start: nothing recorded
        }
        releaseRecorder();
        if (mRequestCompression && FilesUtil.exists(mOutputPath)) {
            mButtonRecord.setEnabled(false);
            String tmp = mOutputPath + ".tmp";
            new VideoCompress.VideoCompressTask(new VideoCompress.CompressListener() {
                public void onStart() {
                }

                public void onSuccess() {
                    FilesUtil.move(tmp, mOutputPath);
                    finishWithResult();
                }

                public void onFail() {
                    new File(tmp).delete();
                    finishWithResult();
                }

                public void onProgress(float percent) {
                }
            }, COMPRESS_QUALITY_MEDIUM).execute(mOutputPath, tmp, null);
        } else {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        setResult(FilesUtil.exists(mOutputPath) ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
            mCamera.lock();
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mTick);
        releaseRecorder();
        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
        super.onDestroy();
    }
}
