/*
 * Stand-in for VideoCompress of the VideoCompressor library (com.vincent.videocompressor), in the
 * modified form the app calls (public task, a third execute argument with the rotation). No
 * registry serves it. The library transcodes with the device's MediaCodec; this stand-in has no
 * codec: it writes the source to the destination in chunks, reporting progress as it goes, so the
 * app's compress, move and metadata steps run on a real file (the size is not reduced).
 */
package com.vincent.videocompressor;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    /** params: source path, destination path, rotation (degrees, as text; may be null). */
    public static class VideoCompressTask extends AsyncTask<String, Float, Boolean> {
        private final CompressListener mListener;
        private final int mQuality;

        public VideoCompressTask(CompressListener listener, int quality) {
            mListener = listener;
            mQuality = quality;
        }

        @Override
        protected void onPreExecute() {
            if (mListener != null) mListener.onStart();
        }

        @Override
        protected Boolean doInBackground(String... paths) {
            File source = new File(paths[0]);
            long total = Math.max(1, source.length());
            long done = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(paths[1])) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (mListener != null) mListener.onProgress(done * 100f / total);
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (mListener != null) {
                if (ok) mListener.onSuccess();
                else mListener.onFail();
            }
        }
    }
}
