// Stand-in for ro.andob.rapidroid.future.Future (rapidroid is not served by any registry): the
// result of work started by Run.async. The success or error callback runs on the main thread,
// whether it was set before or after the work ended; once a bound lifecycle owner is destroyed no
// callback runs any more.
package ro.andob.rapidroid.future;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.function.Consumer;

public class Future<T> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean done;
    private boolean cancelled;
    private T result;
    private Throwable error;
    private Consumer<T> onSuccess;
    private Consumer<Throwable> onError;

    public Future<T> onSuccess(Consumer<T> callback) {
        synchronized (this) {
            onSuccess = callback;
        }
        deliver();
        return this;
    }

    public Future<T> onError(Consumer<Throwable> callback) {
        synchronized (this) {
            onError = callback;
        }
        deliver();
        return this;
    }

    public Future<T> withLifecycleOwner(LifecycleOwner owner) {
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                synchronized (Future.this) {
                    cancelled = true;
                }
            }
        });
        return this;
    }

    public void complete(T value) {
        synchronized (this) {
            result = value;
            done = true;
        }
        deliver();
    }

    public void fail(Throwable t) {
        synchronized (this) {
            error = t;
            done = true;
        }
        deliver();
    }

    private void deliver() {
        mainHandler.post(() -> {
            Consumer<T> success;
            Consumer<Throwable> failure;
            T value;
            Throwable t;
            synchronized (Future.this) {
                if (!done || cancelled)
                    return;
                success = onSuccess;
                failure = onError;
                value = result;
                t = error;
                // Each callback runs once: it is dropped when it has been handed the outcome.
                if (t == null && success != null)
                    onSuccess = null;
                if (t != null && failure != null)
                    onError = null;
            }
            if (t == null) {
                if (success != null)
                    success.accept(value);
            } else if (failure != null) {
                failure.accept(t);
            }
        });
    }
}
