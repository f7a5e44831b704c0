/*
 * Gives Cordova plugins a shared base for answering the page, showing dialogs and progress,
 * converting objects to JSON and requesting Android permissions. Every dialog and progress call is
 * posted to the activity's UI thread and is skipped when the activity is already destroyed; toasts
 * and exit skip that check. One static progress dialog is shared by all plugin instances. It is
 * created lazily, updated by the progress methods, and cleared by dismissProgressDialog, error and
 * onDestroy. The no-argument send overloads answer through the callbackContext field. A confirm
 * answer is read by calling showConfirmDialog first and then getConfirmResult, which waits on
 * mConfirm.
 */
package com.obrovio.core.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.obrovio.core.data.html.ScreenDefinition;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.utils.serializer.JsonHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasePlugin extends CordovaPlugin {
	final int AnimationTime = 250;

	/**
	 * Used by the overloads that take no CallbackContext and by the Cancel button of the never-ask
	 * dialog; it is assigned here only when state is restored for an activity result.
	 */
	protected CallbackContext callbackContext;

	// Dialog
	int mConfirm = -1;

	/**
	 * Static, so two plugins showing progress drive the same dialog; null means no dialog is held,
	 * and the next show call creates one.
	 */
	static ProgressDialog mProgressDlg;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return super.execute(action, args, callbackContext);
	}

	public void onDestroy() {
		super.onDestroy();

		// Dismissed directly rather than via runOnUiThread, so the static field no longer refers
		// to a dialog of the activity being torn down.
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}

	@Override
	public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
		super.onRestoreStateForActivityResult(state, callbackContext);
		// Keeps the restored context so that later no-argument sends still reach the page's
		// callback after the activity was recreated.
		this.callbackContext = callbackContext;
	}

	/**
	 * Hash of the last RenderProcessGoneDetail handled; it starts at 0.
	 */
	private static int processGoneDetailHashCode = 0;

	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
		// Fix WebView crash
		// Call only for the first crash of WebView
		if (processGoneDetailHashCode != detail.hashCode()) {
			// Storing the hash means a repeated call with an equal-hash detail is not broadcast
			// again.
			processGoneDetailHashCode = detail.hashCode();
			// Broadcasts to the other plugins through the webview's message dispatch, with the
			// detail as payload.
			webView.postMessage("onRenderProcessGone", detail);
		}
		return true; // App does not crash if returning "true"
	}

	// Helper methods

	protected Activity getActivity() {
		return this.cordova.getActivity();
	}

	protected Resources getResources() {
		return getActivity().getResources();
	}

	// Dialogs
	@SuppressWarnings("unused")
	protected int getConfirmResult() {
		// ATTENTION: Is dangerous in thread UI
		while (mConfirm == -1) {
			// Polls once per second until an OK or Cancel tap in showConfirmDialog sets mConfirm
			// to 1 or 0.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// The field is reset to -1 after reading, so the next confirm waits again; for example, OK
		// gives 1 here and leaves -1 behind.
		int result = mConfirm;
		mConfirm = -1;
		return result;
	}

	@SuppressWarnings("SameParameterValue")
	protected ScreenDefinition getScreenFromJsonNew(String json) {
		return JsonHelper.fromJson(json, ScreenDefinition.class);
	}

	@SuppressWarnings("SameParameterValue")
	protected String getJsonFromScreen(ScreenDefinition screen) {
		return JsonHelper.toJson(screen);
	}

	protected synchronized void showShortMessage(final String message) {
		final Activity activity = getActivity();
		// Posted to the UI thread so callers on Cordova's worker threads can use it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UIHelper.showShortMessage(activity, message);
			}
		});
	}

	protected synchronized void showLongMessage(final String message) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UIHelper.showLongMessage(activity, message);
			}
		});
	}

	protected synchronized void showConfirmDialog(final String title, final String message) {
		final Activity activity = getActivity();
		// No dialog can be attached to a destroyed activity, so the call silently does nothing.
		if (!activity.isDestroyed()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = UIHelper.createDialog(activity);

					builder.setMessage(message);
					builder.setTitle(title);
					// Not cancelable, so only the two buttons close it, and each of them sets
					// mConfirm; a back press cannot leave it at -1.
					builder.setCancelable(false);

					builder.setPositiveButton(LanguageManager.getText("OK"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							mConfirm = 1;
						}
					});

					builder.setNegativeButton(LanguageManager.getText("Cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							mConfirm = 0;

						}
					});

					builder.create();
					builder.show();
				}
			});
		}
	}

	protected synchronized void showProgressDialog(final String title, final String message) {
		// Defaults to an indeterminate spinner.
		showProgressDialog(title, message, true);
	}

	protected synchronized void showProgressDialog(final String title, final String message,
												   final boolean indeterminate) {
		final Activity activity = getActivity();
		if (!activity.isDestroyed()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An existing shared dialog is reused, so a second call just retitles the
					// visible one.
					if (mProgressDlg == null)
						mProgressDlg = UIHelper.createProgressDialog(activity);

					mProgressDlg.setCancelable(false);
					mProgressDlg.setTitle(title);
					mProgressDlg.setMessage(message);
					mProgressDlg.setIndeterminate(indeterminate);

					// A determinate dialog shows a horizontal bar from 0 to 100;
					// updateProgressBarValue(40) then fills 40 percent.
					if (!indeterminate) {
						mProgressDlg.setProgress(0);
						mProgressDlg.setMax(100);
						mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					}

					// The check keeps an already visible dialog from being shown twice.
					if (!mProgressDlg.isShowing())
						mProgressDlg.show();

				}
			});
		}
	}

	protected synchronized void showProgressDialog(final String title, final String message,
												   final DialogInterface.OnCancelListener onCancelListener) {
		final Activity activity = getActivity();
		if (!activity.isDestroyed()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mProgressDlg == null)
						mProgressDlg = UIHelper.createProgressDialog(activity);

					// Unlike the indeterminate overload, the user can back out here, which runs
					// onCancelListener.
					mProgressDlg.setCancelable(true);
					mProgressDlg.setTitle(title);
					mProgressDlg.setMessage(message);
					mProgressDlg.setOnCancelListener(onCancelListener);

					if (!mProgressDlg.isShowing())
						mProgressDlg.show();
				}
			});
		}
	}

	protected synchronized void dismissProgressDialog() {
		final Activity activity = getActivity();
		if (!activity.isDestroyed()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Nulling the field makes the next show call build a fresh dialog instead of
					// reusing a dismissed one.
					if (mProgressDlg != null) {
						mProgressDlg.dismiss();
						mProgressDlg = null;
					}
				}
			});
		}
	}

	protected synchronized void showProgressBarDialog(final String title, final String message,
													  final DialogInterface.OnCancelListener onCancelListener) {
		final Activity activity = getActivity();
		if (!activity.isDestroyed()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Always builds a new dialog and overwrites the shared field, after
					// dismissing any dialog that the field still holds.
					if (mProgressDlg != null)
						mProgressDlg.dismiss();
					mProgressDlg = UIHelper.createProgressDialog(activity);
					mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDlg.setCancelable(true);
					mProgressDlg.setProgress(0);
					// Both bars start empty on the new dialog.
					mProgressDlg.setSecondaryProgress(0);

					mProgressDlg.setTitle(title);
					mProgressDlg.setMessage(message);

					if (onCancelListener != null) {
						mProgressDlg.setOnCancelListener(onCancelListener);
					}

					mProgressDlg.show();
				}
			});
		}
	}

	/**
	 * Sets the primary bar to an absolute value on the shared dialog; it does nothing when no
	 * dialog is held.
	 */
	protected synchronized void updateProgressBarValue(final int value) {
		final Activity activity = getActivity();
		if (!activity.isDestroyed()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mProgressDlg != null) {
						mProgressDlg.setProgress(value);
					}
				}
			});
		}
	}

	protected synchronized void resetProgressBarValue() {
		final Activity activity = getActivity();
		if (!activity.isDestroyed()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mProgressDlg != null) {

						mProgressDlg.setProgress(0);
					}
				}
			});
		}
	}

	protected synchronized void updateProgressBarSecondaryValue(final int value) {
		final Activity activity = getActivity();
		if (!activity.isDestroyed()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mProgressDlg != null) {
						// Adds to the secondary bar rather than setting it: two calls with 10 move
						// it from 0 to 20. Use resetProgressBarSecondaryValue to start over.
						mProgressDlg.incrementSecondaryProgressBy(value);
					}
				}
			});
		}
	}

	protected synchronized void resetProgressBarSecondaryValue() {
		final Activity activity = getActivity();
		if (!activity.isDestroyed()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mProgressDlg != null) {
						mProgressDlg.setSecondaryProgress(0);
					}
				}
			});
		}
	}

	protected synchronized void updateProgressBarTitle(final String title) {
		final Activity activity = getActivity();
		if (!activity.isDestroyed()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mProgressDlg != null) {
						mProgressDlg.setTitle(title);
					}
				}
			});
		}
	}

	protected synchronized void updateProgressBarMessage(final String message) {
		final Activity activity = getActivity();
		if (!activity.isDestroyed()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mProgressDlg != null) {
						mProgressDlg.setMessage(message);
					}
				}
			});
		}
	}

	protected synchronized void exit() {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		});
	}

	public synchronized void webViewOut() {
		try {
			// Failures are printed and swallowed, so callers never see an exception.
			UIHelper.webViewOut(webView.getView(), getActivity());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void webViewIn() {
		try {
			UIHelper.webViewIn(webView.getView(), getActivity());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reports the exception to the page with code 1, logs its stack trace, and closes any progress
	 * dialog.
	 */
	protected void error(CallbackContext callbackContext, String tag, Exception ex) {
		String errorMessage;
		// A null message falls back to the class name, for example a bare NullPointerException
		// reports java.lang.NullPointerException.
		if (ex.getMessage() != null)
			errorMessage = ex.getMessage();
		else
			errorMessage = ex.getClass().getName();

		sendErrorResponse(callbackContext, CommonError.GenericError.value, errorMessage);
		AMPLogManager.error(Global.getStackTraceLog(tag, ex));

		ex.printStackTrace();
		dismissProgressDialog();
	}

	protected void sendInsuficientParams(CallbackContext callbackContext) {
		// Sends code 2, so the page receives {"errorCode":2,"errorMessage":"Missing parameters"}.
		sendErrorResponse(callbackContext, CommonError.MissingParameters.value,
				"Missing parameters");
	}

	protected void sendInsuficientParams() {
		sendInsuficientParams(callbackContext);
	}

	protected void sendNoResult(CallbackContext callbackContext) {
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
	}

	protected void sendNoResult() {
		sendNoResult(callbackContext);
	}

	protected void sendNullResult(CallbackContext callbackContext) {
		callbackContext.success((String) null);
	}

	protected void sendNullResult() {
		sendNullResult(callbackContext);
	}

	/**
	 * Builds the error shape every error send uses, for example
	 * {"errorCode":1,"errorMessage":"timeout"}.
	 */
	protected JSONObject getErrorResponse(int errorCode, String errorMessage) throws JSONException {
		JSONObject errorResult = new JSONObject();

		errorResult.put("errorCode", errorCode);
		errorResult.put("errorMessage", errorMessage);

		return errorResult;
	}

	protected JSONObject getErrorResponse(int errorCode) throws JSONException {
		return getErrorResponse(errorCode, "");
	}

	/**
	 * Answers through the callbackContext field; if the JSON cannot be built, the page gets a
	 * JSON_EXCEPTION status instead.
	 */
	protected void sendErrorResponse(int errorCode, String errorMessage) {
		try {
			JSONObject errorResult = getErrorResponse(errorCode, errorMessage);
			callbackContext.error(errorResult);
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
	}

	/**
	 * Same as the field-based overload, but answers the given context, for calls where the field
	 * may belong to another request.
	 */
	protected void sendErrorResponse(CallbackContext callbackContext, int errorCode, String errorMessage) {
		try {
			JSONObject errorResult = getErrorResponse(errorCode, errorMessage);
			callbackContext.error(errorResult);
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
	}

	protected void sendErrorResponse(int errorCode) {
		sendErrorResponse(errorCode, "");
	}

	protected void sendErrorResponse(CallbackContext callbackContext, int errorCode) {
		sendErrorResponse(callbackContext, errorCode, "");
	}

	protected void sendSuccessJsonResponse(CallbackContext callbackContext, Object data) {
		String json = JsonHelper.toJson(data);
		// The JSON text goes to the page as JSON (message type 2); the String overload below too.
		callbackContext.sendPluginResult(jsonResult(json));
	}

	protected void sendSuccessJsonResponse(CallbackContext callbackContext, String json) {
		callbackContext.sendPluginResult(jsonResult(json));
	}

	/** An OK result whose message is the given JSON text, which the page parses as JSON. */
	static PluginResult jsonResult(final String json) {
		// Overriding both methods makes the bridge send the text as JSON; the String constructor
		// alone marks the message as a plain string.
		return new PluginResult(PluginResult.Status.OK, json) {
			@Override
			public int getMessageType() {
				return MESSAGE_TYPE_JSON;
			}

			@Override
			public String getMessage() {
				return json;
			}
		};
	}

	protected JSONObject getJsonObject(Object data) throws JSONException {
		String json = JsonHelper.toJson(data);
		// The serializer's output must be a JSON object, otherwise JSONObject throws
		// JSONException.
		JSONObject result = new JSONObject(json);
		return result;
	}

	protected JSONArray getJsonArray(Object data) throws JSONException {
		// A null input yields an empty array rather than an exception.
		JSONArray result = new JSONArray();
		if (data != null) {
			String json = JsonHelper.toJson(data);
			result = new JSONArray(json);
		}
		return result;
	}

	protected void logError(String tag, String message) {
		String className = this.getClass().getSimpleName();
		// A plugin class MyPlugin with tag "load" and message "timeout" logs "MyPlugin - load -
		// timeout".
		message = String.format("%s - %s - %s", className, tag, message);
		AMPLogManager.error(message);
	}

	protected boolean hasPermission(String permission) {
		return PermissionHelper.hasPermission(getActivity(), permission);
	}

	protected void requestPermission(String permission, int requestCode) {
		PermissionHelper.requestPermission(this.cordova, this, permission, requestCode);
	}

	protected void requestPermission(String permission, int requestCode, AlertDialog rationaleDialog, AlertDialog deniedDialog) {
		PermissionHelper.requestPermission(this.cordova, this, permission, requestCode, rationaleDialog, deniedDialog);
	}

	protected void openApplicationDetailsSettings(int requestCode) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package URI opens this app's details page; the result returns to this plugin with
		// requestCode.
		Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
		intent.setData(uri);
		cordova.startActivityForResult(this, intent, requestCode);
	}

	protected AlertDialog getNeverAskPermissionDialog(String title, String message, int requestCode) {
		// GrantPermission opens the app settings, and Cancel answers the stored callbackContext
		// with NO_RESULT.
		AlertDialog alert = UIHelper.createConfirmDialog(getActivity(), title, message,
				LanguageManager.getText("GrantPermission"), (dialog, which) ->
						openApplicationDetailsSettings(requestCode), LanguageManager.getText("Cancel"), (dialog, which) ->
						sendNoResult(callbackContext));
		return alert;
	}

	protected void inThreadPool(Runnable runnable) {
		// Runs the task on Cordova's worker pool, off the UI thread; that is where
		// getConfirmResult's waiting belongs.
		cordova.getThreadPool().execute(runnable);
	}

// Enums

	protected enum CommonError {
		/**
		 * These numbers are what the page sees as errorCode.
		 */
		None(0), GenericError(1), MissingParameters(2);

		protected int value;

		CommonError(int value) {
			this.value = value;
		}
	}
}
