/*
 * Static UI helpers that fade a view in or out on the UI thread, manage one shared progress
 * dialog, show toasts and build alert dialogs. The progress dialog lives in static fields, so
 * showProgressDialog, setProgressDialogProgress and dismissProgressDialog all act on the same
 * instance. Callers show it, optionally update its progress, then dismiss it.
 */
package com.obrovio.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

/**
 * This class Provides utility functions to perform basic UI functionalities
 */

public class UIHelper {
    // Fade animation duration in milliseconds.
    public static long AnimationTime = 200;

    /**
     * Hide the webView while animating the webView out
     *
     * @param view_to_anim the view to be animate
     * @param act          current activity
     */
    public synchronized static void webViewOut(final View view_to_anim,
                                               Activity act) {
        try {
            final Animation out = new AlphaAnimation(1.0f, 0.0f);
            out.setDuration(AnimationTime);
            // The animation is built on the caller's thread, but starting it and changing
            // visibility are posted through runOnUiThread, so the method can be called from any
            // thread. synchronized only orders the postings, not the posted work.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    view_to_anim.startAnimation(out);
                    view_to_anim.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Show the webView while animating the webView in
     *
     * @param view_to_anim the view to be animate
     * @param act          current activity
     */
    public synchronized static void webViewIn(final View view_to_anim,
                                              Activity act) {
        try {
            final Animation in = new AlphaAnimation(0.0f, 1.0f);
            in.setDuration(AnimationTime);

            // Mirrors webViewOut, with alpha rising from 0 to 1 and the view made VISIBLE.
            act.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    view_to_anim.startAnimation(in);
                    view_to_anim.setVisibility(View.VISIBLE);
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Only one progress dialog exists at a time. It stays tied to the Context that created it
     * until dismissProgressDialog clears it or a different Context asks to show progress.
     */
    static ProgressDialog mProgressDlg;
    private static Context mProgressDlgContext;

    public static void showProgressDialog(Context context, String title, String message) {
        showProgressDialog(context, title, message, true);
    }

    public static void showProgressDialog(Context context, String title, String message, boolean isIndeterminate) {
        // A dialog built on a different Context is dismissed and dropped first, so it is never
        // reused for another screen. The catch covers dismissing a dialog whose window is already
        // detached, which throws IllegalArgumentException.
        if (mProgressDlg != null && mProgressDlgContext != context) {
            try {
                mProgressDlg.dismiss();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            mProgressDlg = null;
        }
        if (mProgressDlg == null) {
            mProgressDlg = new ProgressDialog(context);
            mProgressDlgContext = context;
            // Not cancelable, so the back button and taps outside do not close it.
            mProgressDlg.setCancelable(false);
        }
        mProgressDlg.setTitle(title);
        mProgressDlg.setMessage(message);
        mProgressDlg.setIndeterminate(isIndeterminate);
        // Determinate mode resets progress to 0 on a 0 to 100 scale with a horizontal bar, so
        // setProgressDialogProgress expects a percentage.
        if (!isIndeterminate) {
            mProgressDlg.setProgress(0);
            mProgressDlg.setMax(100);
            mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        // Repeated calls with the same Context only update the title, message and mode instead of
        // showing the dialog a second time.
        if (!mProgressDlg.isShowing()) {
            mProgressDlg.show();
        }
    }

    public static void dismissProgressDialog() {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
        // The context is cleared even when no dialog exists, so the next show always builds a
        // fresh one.
        mProgressDlgContext = null;
    }

    /**
     * Does nothing when no shared dialog exists.
     */
    public static void setProgressDialogProgress(int progress) {
        if (mProgressDlg != null) {
            mProgressDlg.setProgress(progress);
        }
    }

    public static void showShortMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static AlertDialog.Builder createDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        return builder;
    }

    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        return progressDialog;
    }

    /**
     * Returns the dialog without showing it, so the caller must call show(). A null listener still
     * adds its button, which then just closes the dialog.
     */
    public static AlertDialog createConfirmDialog(Context context, String title, String message, String positiveText,
                                                  DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = createDialog(context);
        builder.setMessage(message).setTitle(title).setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener);
        return builder.create();
    }
}
