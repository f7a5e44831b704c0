/*
 * Offers two native utilities to Cordova JavaScript: rendering an HTML string into a PDF file and
 * setting the current window's screen brightness. execute routes the action name to a method that
 * parses the JSON argument on Cordova's thread pool, then hands the view work to the UI thread.
 * PDF conversion loads the HTML into a fresh off-screen WebView, waits for the page to finish,
 * prints it to an A4 file in the temporary directory, and answers with that file's absolute path;
 * brightness answers as soon as the change is posted.
 */
package com.obrovio.core.plugins;

import android.print.CustomPdfPrint;
import android.print.CustomPdfPrint.PrintCallback;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.util.Log;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrovio.core.globals.Path;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGUtilPlugin extends BasePlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		super.callbackContext = callbackContext;
		Log.d("Plugin", action);

		// Both branches return true after only queuing work; unknown actions, or an exception
		// while dispatching, return false.
		try {
			if (action.equals("ConvertHtmlToPdf")) {
				convertHtmlToPdf(action, args, callbackContext);
				return true;

			} else if (action.equals("ChangeBrightness")) {
				changeBrightness(action, args, callbackContext);

				return true;
			}
		} catch (Exception e) {
			error(callbackContext, action, e);
		}

		return false;
	}

	private void convertHtmlToPdf(final String action,
			final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (args.length() > 0) {
						ConvertHtmlToPdfRequest request = (ConvertHtmlToPdfRequest) JsonHelper
								.fromJson(args.getString(0),
										ConvertHtmlToPdfRequest.class);

						convertHtmlToPdf(callbackContext, request);
					} else
						sendInsuficientParams(callbackContext);
				} catch (final Exception e) {
					error(callbackContext, action, e);
				}
			}
		});

	}

	private void convertHtmlToPdf(final CallbackContext callbackContext,
			final ConvertHtmlToPdfRequest request) {
		if (request != null) {
			// Named from the millisecond clock, so the path is fixed before printing starts and
			// can be returned on completion.
			File tempDir = new File(Path.getTemporaryDir());
			final File file = new File(tempDir, System.currentTimeMillis()
					+ ".pdf");

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A new WebView not attached to any layout is used only for rendering; WebView
					// objects must be created on the UI thread, hence runOnUiThread.
					final WebView webView = new WebView(getActivity());
					webView.loadDataWithBaseURL(null, request.getHtml(),
							"text/HTML", "UTF-8", null);

					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {

							try {
								// Printing starts only once the page has finished loading, so the
								// print adapter works from the loaded content.
								createWebPrintPdf(view, file,
										new PrintCallback() {
											@Override
											public void onPrintFinished() {
												try {
													ConvertHtmlToPdfResponse response = new ConvertHtmlToPdfResponse(
															file.getAbsolutePath());
													JSONObject obj = getJsonObject(response);
													callbackContext
															.success(obj);
												} catch (JSONException e) {
													// Both failure paths reply with error code 1: a JSON
													// failure uses the exception message, a print
													// failure the message the callback received.
													sendErrorResponse(
															callbackContext,
															1,
															e.getMessage());
												}
											}

											@Override
											public void onPrintFailed(String error) {
												sendErrorResponse(callbackContext, 1, error);
											}
										});
							} catch (Exception e) {
								error(callbackContext, "ConvertHtmlToPdf", e);
							}
						}
					});
				}
			});
		} else
			sendInsuficientParams(callbackContext);
	}

	private void changeBrightness(final String action,
			final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(() -> {
			try {
				if (args.length() > 0) {
					BrightnessRequest br = JsonHelper.fromJson(args.getString(0),
							BrightnessRequest.class);
					changeBrightness(callbackContext, br);
				} else
					sendInsuficientParams(callbackContext);
			} catch (final Exception e) {
				error(callbackContext, action, e);
			}
		});
	}

	private void changeBrightness(final CallbackContext callbackContext,
			final BrightnessRequest br) {
		if (br != null) {
			// Out-of-range levels fall back to the system brightness (-1)
			float brightness = -1;
			// Levels map linearly, so 40 becomes 0.4f and 100 becomes 1.0f.
			if (br.getLevel() >= 0 && br.getLevel() <= 100)
				brightness = br.getLevel() / 100.0f;

			// Copied into a variable that is never reassigned so the lambda can capture it.
			float b = brightness;
			getActivity().runOnUiThread(() -> {
				LayoutParams layoutpars = getActivity().getWindow()
						.getAttributes();
				// Affects this activity's window only; the modified attributes must be set back on
				// the window for the change to take effect.
				layoutpars.screenBrightness = b;
				getActivity().getWindow().setAttributes(layoutpars);
			});

			// Sent from the pool thread without waiting for the UI runnable, so success can arrive
			// before the brightness actually changes.
			callbackContext.success();
		} else
			sendInsuficientParams(callbackContext);

	}

	private void createWebPrintPdf(WebView webView, File file,
			PrintCallback callback) {

		// A4 page, 600 by 600 dpi and no margins; the target directory and file name are split out
		// of file for CustomPdfPrint.
		PrintAttributes printAttributes = new PrintAttributes.Builder()
				.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

		CustomPdfPrint customPdfPrint = new CustomPdfPrint(printAttributes);
		PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter("Document");
		customPdfPrint.print(printAdapter, file.getParentFile(),
				file.getName(), callback);
	}

	/**
	 * Parsed from the first JSON argument; html holds the whole page markup.
	 */
	private class ConvertHtmlToPdfRequest {
		String html;

		public ConvertHtmlToPdfRequest(String html) {
			this.html = html;
		}

		public String getHtml() {
			return html;
		}

		public void setHtml(String html) {
			this.html = html;
		}

	}

	/**
	 * Serialized back to JavaScript; path is the absolute location of the written PDF.
	 */
	private class ConvertHtmlToPdfResponse {
		String path;

		public ConvertHtmlToPdfResponse(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

	}

	/**
	 * level is a percentage; only 0 to 100 is applied as given.
	 */
	private class BrightnessRequest {
		private int level;

		public BrightnessRequest(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

	}
}
