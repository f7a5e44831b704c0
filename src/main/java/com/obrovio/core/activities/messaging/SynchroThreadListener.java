package com.obrovio.core.activities.messaging;

/**
 * Outcome of a messaging SynchroThread; called on the worker thread.
 */
public interface SynchroThreadListener {
    /**
     * Called off the UI thread, so implementations must post any view work.
     */
    void onSuccess(Object... result);

    void onError(Exception e);
}
