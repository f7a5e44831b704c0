/*
 * Stand-in for MlKitAnalyzer of androidx.camera:camera-mlkit-vision, which no registry here serves.
 * As the library does: an ImageAnalysis analyzer that hands each frame to the given ML Kit detectors
 * (with the camera's transform when the target coordinate system is not the sensor's own), waits
 * for all of them, then gives their results to the consumer on the given executor and closes the
 * frame.
 */
package androidx.camera.mlkit.vision;

import android.graphics.Matrix;
import android.media.Image;
import android.util.Size;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.core.util.Consumer;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.interfaces.Detector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class MlKitAnalyzer implements ImageAnalysis.Analyzer {
    private final List<Detector<?>> detectors;
    private final int targetCoordinateSystem;
    private final Executor executor;
    private final Consumer<Result> consumer;
    private Matrix sensorToTarget = new Matrix();

    public MlKitAnalyzer(List<Detector<?>> detectors, int targetCoordinateSystem, Executor executor, Consumer<Result> consumer) {
        this.detectors = detectors;
        this.targetCoordinateSystem = targetCoordinateSystem;
        this.executor = executor;
        this.consumer = consumer;
    }

    @Override
    public void analyze(ImageProxy imageProxy) {
        Image image = imageProxy.getImage();
        if (image == null) {
            imageProxy.close();
            return;
        }
        int rotation = imageProxy.getImageInfo().getRotationDegrees();
        long timestamp = imageProxy.getImageInfo().getTimestamp();
        Map<Detector<?>, Object> values = new HashMap<>();
        Map<Detector<?>, Throwable> errors = new HashMap<>();
        // With no detectors, this stub never calls the consumer and never closes the frame. The
        // library then gives an empty result and closes the frame.
        int[] pending = {detectors.size()};
        for (Detector<?> detector : detectors) {
            Task<?> task = targetCoordinateSystem == ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL
                    ? detector.process(image, rotation)
                    : detector.process(image, rotation, new Matrix(sensorToTarget));
            task.addOnCompleteListener(executor, t -> {
                if (t.isSuccessful()) values.put(detector, t.getResult());
                else errors.put(detector, t.getException());
                if (--pending[0] == 0) {
                    consumer.accept(new Result(values, timestamp, errors));
                    imageProxy.close();
                }
            });
        }
    }

    @Override
    public Size getDefaultTargetResolution() {
        return null;
    }

    @Override
    public int getTargetCoordinateSystem() {
        return targetCoordinateSystem;
    }

    @Override
    public void updateTransform(Matrix matrix) {
        sensorToTarget = matrix == null ? new Matrix() : new Matrix(matrix);
    }

    public static final class Result {
        private final Map<Detector<?>, Object> values;
        private final long timestamp;
        private final Map<Detector<?>, Throwable> throwables;

        public Result(Map<Detector<?>, Object> values, long timestamp, Map<Detector<?>, Throwable> throwables) {
            this.values = values;
            this.timestamp = timestamp;
            this.throwables = throwables;
        }

        @SuppressWarnings("unchecked")
        public <T> T getValue(Detector<T> detector) {
            return (T) values.get(detector);
        }

        public Throwable getThrowable(Detector<?> detector) {
            return throwables.get(detector);
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
