// Stand-in for ro.andob.rapidroid.Supplier (rapidroid is not served by any registry): the work a
// background future runs; it may fail with any exception.
package ro.andob.rapidroid;

public interface Supplier<T> {

    T get() throws Exception;
}
