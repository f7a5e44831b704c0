// Stand-in for ro.andob.rapidroid.Run (rapidroid is not served by any registry): runs work on a
// background thread and hands back a Future for its result.
package ro.andob.rapidroid;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ro.andob.rapidroid.future.Future;

public final class Run {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private Run() {
    }

    public static <T> Future<T> async(Supplier<T> supplier) {
        Future<T> future = new Future<>();
        EXECUTOR.execute(() -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable t) {
                future.fail(t);
            }
        });
        return future;
    }
}
