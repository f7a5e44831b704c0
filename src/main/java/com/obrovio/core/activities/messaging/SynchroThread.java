package com.obrovio.core.activities.messaging;

/**
 * Background task of the messaging screens: run() calls doRun(), which reports its outcome through
 * success(...) or error(e) to the listener (on this thread).
 */
public abstract class SynchroThread extends Thread {

    private SynchroThreadListener mListener;

    public abstract void doRun();

    @Override
    public void run() {
        // Results reach the listener on this worker thread, not the UI thread.
        doRun();
    }

    /**
     * Set this before start(). Outcomes reported while no listener is set are dropped.
     */
    public void setSynchroThreadListener(SynchroThreadListener listener) {
        mListener = listener;
    }

    protected void success(Object... result) {
        if (mListener != null) {
            mListener.onSuccess(result);
        }
    }

    protected void error(Exception e) {
        if (mListener != null) {
            mListener.onError(e);
        }
    }
}
