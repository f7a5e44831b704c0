package com.obrovio.core.plugins.media;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import com.obrovio.core.R;
import com.obrovio.core.util.FilesUtil;

import java.io.IOException;
import java.util.Locale;

/**
 * Records one audio clip. Extras: directory (ends with a separator), audioFormat
 * (MediaRecorder.OutputFormat), audioEncoder (MediaRecorder.AudioEncoder), maxTime (ms, 0 = no
 * limit). RESULT_OK carries filePath, audioDuration (seconds) and fileSize (KB); a failure returns
 * RESULT_CANCELED with errorCode.
 */
public class AudioCaptureActivity extends Activity {

    /**
     * Returned as the errorCode extra; the enum travels as a Serializable.
     */
    public enum ErrorCode {
        RecorderError,
        StorageError
    }

    /**
     * Main looper, so the tick updates the text view on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AudioManager mAudioManager;
    private String mFilePath;
    private long mStartTime;
    private long mMaxTime;
    private TextView mTextTime;
    private Button mButtonRecord;

    /**
     * Every 200 ms it refreshes mm:ss and enforces maxTime; 75400 ms elapsed gives 75 s, shown as
     * 01:15.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.elapsedRealtime() - mStartTime;
            long seconds = elapsed / 1000;
            mTextTime.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            // A maxTime of 0 never stops; otherwise the stop comes on the first tick at or past
            // the limit, up to 200 ms late.
            if (mMaxTime > 0 && elapsed >= mMaxTime) {
                stopAndReturn();
            } else {
                mHandler.postDelayed(this, 200);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_capture);
        mTextTime = findViewById(R.id.text_time);
        mButtonRecord = findViewById(R.id.button_record);
        mMaxTime = getIntent().getLongExtra("maxTime", 0);
        mButtonRecord.setOnClickListener(v -> {
            // No manager means not recording: the first tap starts, the next stops and returns.
            if (mAudioManager == null) {
                startRecording();
            } else {
                stopAndReturn();
            }
        });
    }

    private void startRecording() {
        Intent intent = getIntent();
        String directory = intent.getStringExtra("directory");
        int format = intent.getIntExtra("audioFormat", MediaRecorder.OutputFormat.THREE_GPP);
        int encoder = intent.getIntExtra("audioEncoder", MediaRecorder.AudioEncoder.AMR_NB);
        if (!FilesUtil.exists(directory) && !FilesUtil.createDirectory(directory, false, true)) {
            fail(ErrorCode.StorageError);
            return;
        }
        // The directory extra must end with a separator, since the millisecond name and the
        // extension are appended directly.
        mFilePath = directory + System.currentTimeMillis() + getExtension(format);
        mAudioManager = new AudioManager();
        try {
            mAudioManager.startRecording(MediaRecorder.AudioSource.MIC, format, encoder, mFilePath);
        } catch (IOException | RuntimeException e) {
            // Cleared so onDestroy, which follows finish, does not stop and delete a recording
            // that never began.
            mAudioManager = null;
            fail(ErrorCode.RecorderError);
            return;
        }
        // Taken after start succeeded, so prepare time is not counted.
        mStartTime = SystemClock.elapsedRealtime();
        mButtonRecord.setText(getString(R.string.audio_stop));
        mHandler.post(mTick);
    }

    private void stopAndReturn() {
        mHandler.removeCallbacks(mTick);
        // Whole seconds, truncated: 2900 ms reports 2.
        int duration = (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
        mAudioManager.stopRecording();
        // Cleared before finishing so onDestroy keeps the finished file.
        mAudioManager = null;
        Intent data = new Intent();
        data.putExtra("filePath", mFilePath);
        data.putExtra("audioDuration", duration);
        data.putExtra("fileSize", FilesUtil.getFileSize(mFilePath, 1));
        setResult(RESULT_OK, data);
        finish();
    }

    private void fail(ErrorCode errorCode) {
        Intent data = new Intent();
        data.putExtra("errorCode", errorCode);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mTick);
        if (mAudioManager != null) {
            // left without stopping: the partial recording is dropped
            mAudioManager.stopRecording();
            FilesUtil.deleteFile(mFilePath);
        }
        super.onDestroy();
    }

    /**
     * Any format not listed gets .aac.
     */
    private static String getExtension(int format) {
        switch (format) {
            case MediaRecorder.OutputFormat.MPEG_4:
                return ".mp4";
            case MediaRecorder.OutputFormat.AMR_NB:
            case MediaRecorder.OutputFormat.AMR_WB:
                return ".amr";
            case MediaRecorder.OutputFormat.THREE_GPP:
                return ".3gp";
            default:
                return ".aac";
        }
    }
}
