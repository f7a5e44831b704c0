package com.obrovio.core.plugins.media;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * One recording (MediaRecorder) or one playback (MediaPlayer) for PGMediaPlugin.
 */
public class AudioManager {
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private String mFilePath;

    public void startRecording(int audioSource, int outputFormat, int audioEncoder, String outputPath)
            throws IOException, IllegalStateException {
        mFilePath = outputPath;
        mRecorder = new MediaRecorder();
        // MediaRecorder needs source, then format, then encoder, then output file before prepare;
        // another order throws IllegalStateException.
        mRecorder.setAudioSource(audioSource);
        mRecorder.setOutputFormat(outputFormat);
        mRecorder.setAudioEncoder(audioEncoder);
        mRecorder.setOutputFile(outputPath);
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | IllegalStateException e) {
            // Released before rethrowing, so a failed start holds no recorder and isRecording
            // stays false.
            mRecorder.release();
            mRecorder = null;
            throw e;
        }
    }

    public void stopRecording() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException ignored) {
                // stop right after start has no data to finish; the recorder is released anyway
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    public void startPlaying(String path) throws IOException {
        mFilePath = path;
        mPlayer = new MediaPlayer();
        // Releases the player on completion, so isPlaying turns false when playback ends.
        mPlayer.setOnCompletionListener(mp -> stopPlaying());
        mPlayer.setDataSource(path);
        mPlayer.prepare();
        mPlayer.start();
    }

    public void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    public boolean isRecording() {
        return mRecorder != null;
    }

    public boolean isPlaying() {
        return mPlayer != null;
    }

    /**
     * Path of the last started recording or playback; it stays set after stopping.
     */
    public String getFilePath() {
        return mFilePath;
    }
}
