/*
 * Hosts a Cordova web view that starts at the login URL and connects it to native features: NFC
 * tag dispatch, battery level, network monitoring, local broadcasts that run JavaScript or toggle
 * web debugging, and an optional hover menu showing the pending-data count. onCreate loads
 * resources and the profile, seeds the page stack in Global with the login URL, restores or clears
 * saved application state, and builds the web view. It then registers the receivers and callbacks
 * that onDestroy unregisters. Page events reach onMessage from the Cordova layer, which keeps
 * orientation, background services and the hover in step with the current page, and rebuilds the
 * web view if its render process dies.
 */
package com.obrovio.core.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.Init;
import com.obrovio.core.R;
import com.obrovio.core.activities.hover.MyHoverMenu;
import com.obrovio.core.activities.settings.SettingsActivity;
import com.obrovio.core.cordova.engine.MyWebView;
import com.obrovio.core.data.configuration.Configuration;
import com.obrovio.core.data.configuration.Synchronization;
import com.obrovio.core.globals.Crashlytics;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NfcManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.core.sso.SSOConfiguration;
import com.obrovio.core.threads.SendDeviceInfoThread;
import com.obrovio.core.threads.SynchroThread;
import com.obrovio.core.tracking.TrackingService;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.utils.LocaleHelper;

import io.mattcarroll.hover.HoverView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaActivity;

public class AmplusActivity extends CordovaActivity {

	final String TAG = "AmplusActivity";
	NfcAdapter mNfcAdapter;
	Handler m_Handler;
	/**
	 * mIsRestored makes the first page start inject the nativeCore flag; mIsFirstPage is cleared
	 * once a page finishes; mLoadUrlError marks an access-denied reload so that finish does not
	 * count.
	 */
	boolean mIsRestored = false, mIsFirstPage = true, mLoadUrlError = false;
	/**
	 * A null mHoverView means no hover is on screen: showHover builds it only while null, and
	 * hideHover sets it back to null.
	 */
	HoverView mHoverView = null;
	MyHoverMenu mHoverMenu = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e(TAG, "onCreate");

		AMPLogManager.info("Inicio de la aplicación. Versión: " + Global.getApplicationVersionName(this));

		/* Guarda el contexto para uso global en la aplicacion */
		Global._Context = this.getApplicationContext();

		initApp();

		/* Determina si se debe restaurar el estado de la aplicacion */
		boolean restore = savedInstanceState == null;

		Global._CurrentUrl = Global.getLoginUrl();

		// The stack is rebuilt here with the login URL at the bottom, which backToPreviousPage and
		// render-process recovery rely on.
		Global._PagesStack = new Stack<>();
		Global._PagesStack.push(Global._CurrentUrl);

		if (!restore) {
			Log.i("onCreate", "Restore");
			AMPLogManager.info("Estado - Restauración de la aplicación");
			// After restoring, mIsRestored makes the first onPageStarted inject the nativeCore
			// script so the web page can tell it was restored.
			ApplicationStateManager.restore(this.getApplicationContext());
			mIsRestored = true;
		} else {
			// On a fresh start the temporary directory and any saved state are removed; a failure
			// in removeAll is only logged, so startup continues.
			Global.deleteTemporaryDir();
			try {
				ApplicationStateManager.removeAll(this.getApplicationContext());
			} catch (Exception e) {
				AMPLogManager.error(Global.getStackTrace(e));
			}
		}

		setRequestedOrientation(Global.ORIENTATION);

		// Carga el acceso principal a la plataforma.
		initWebView(Global._CurrentUrl);

		// Keeps Global.BatteryLevel current; the receiver is unregistered in onDestroy.
		this.registerReceiver(this.mBatteryLevelInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Null on devices without NFC; both foreground-dispatch helpers check for null before use.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());

		registerExecuteJsReceiver();

		registerSetDebugEnabledReceiver();

		logPermissions();

		setCrashlyticsCredentials();

		startNetworkMonitoring();

		// Token-renewal failures go to the SSO listener when SSO is supported; otherwise
		// mTokenListener sends the user back to the login page.
		if (SSOConfiguration.INSTANCE.isSsoSupported(this.getApplicationContext())) {
			ServiceManager.setTokenListener(SSOConfiguration.INSTANCE.getSsoInstance().getTokenListener(AmplusActivity.this));
		} else {
			ServiceManager.setTokenListener(mTokenListener);
		}
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
		// An access-denied error reloads the failing URL and sets mLoadUrlError so onPageFinished
		// keeps mIsFirstPage; this case is neither logged nor passed to the Cordova base handler.
		if(description.contains("ERR_ACCESS_DENIED"))
		{
			loadUrl(failingUrl);
			mLoadUrlError = true;
			return;
		}
		AMPLogManager.warn(String.format(Locale.getDefault(),"onReceivedError - Code: %d, Desc: %s, Url: %s", errorCode, description, failingUrl));
		super.onReceivedError(errorCode, description, failingUrl);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// Request code 1 is the settings screen, which the hover tap also starts. RESULT_OK closes
		// this activity. Code 2 recreates it on N and later, and otherwise reruns initApp and
		// reloads the current URL. Code 3 stops the services and, unless the login page is already
		// shown, resets the stack to just the login URL and loads it.
		if (requestCode == 1) { // Configuración
			if (resultCode == Activity.RESULT_OK) {
				finish();
			} else if (resultCode == 2) {
				// Recarga la aplicación
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					recreate();
				} else {
					initApp();

					super.loadUrl(Global._CurrentUrl);
				}
			} else if (resultCode == 3) {
				// Detiene los servicios y vuelve al login
				SynchroManager.stop(getApplicationContext());

				SendDeviceInfoThread.stop();

				TrackingService.stop(getApplicationContext());

				if(!appView.getUrl().equals(Global.getLoginUrl()))
				{
					Global._PagesStack.clear();
					Global._PagesStack.add(Global.getLoginUrl());
					super.loadUrl(Global.getLoginUrl());
				}
			}
		}
		// The base class is called for every request code, including 1, so Cordova still sees each
		// result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// Teardown mirrors onCreate: the saved-state directory, receivers, services and network
		// callback are released, and the globals are cleared before the base class destroys the
		// web view.
		FilesUtil.deleteDirectory(Path.getSavedStateDir());
		this.unregisterReceiver(mBatteryLevelInfo);
		unregisterExecuteJsReceiver();
		unregisterSetDebugEnabledReceiver();
		TrackingService.stop(getApplicationContext());
		discardNotification(101);
		SynchroManager.stop(getApplicationContext());
		SendDeviceInfoThread.stop();
		stopNetworkMonitoring();
		Global.deleteGlobals();
		super.onDestroy();
		Log.e("am+", "Fin de aplicación");
		AMPLogManager.info("Estado - Finalización de la aplicación");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.e(TAG, "onSaveInstanceState");
		// Persists application state through ApplicationStateManager; onCreate restores it when a
		// bundle comes back.
		ApplicationStateManager.save(this.getApplicationContext());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.e(TAG, "RestoreInstanceState");
		AMPLogManager.info("RestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// Ignorar
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.e(TAG, "onNewIntent");
		if (intent != null && intent.getAction() != null) {
			String action = intent.getAction();
			// Tag intents arrive here because foreground dispatch targets this activity with
			// SINGLE_TOP. The NFC data's string form is placed unquoted as the argument of the
			// nfcReceived document event.
			if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)
					|| action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)
					|| action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
				String result = NfcManager.getNfcData(intent).toString();
				appView.loadUrl("javascript:" + "cordova.fireDocumentEvent('nfcReceived' ," + result + ");");
			}
		}
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AMPLogManager.info(String.format(Locale.getDefault(), "Cambio de configuración de aplicación - \r\nAnterior: %s \r\nActual: %s", this.getResources().getConfiguration(), newConfig));
	}

	@Override
	protected void onRestart() {
		Log.e(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onPause() {
		Log.e(TAG, "onPause");
		// Foreground dispatch is active only between onResume and onPause, and it is disabled
		// before the base onPause runs.
		stopForegroundDispatch(mNfcAdapter);
		Global.setActivityPaused(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.e(TAG, "onResume");
		setupForegroundDispatch(mNfcAdapter);
		Global.setActivityPaused(false);
		super.onResume();
	}

	@Override
	protected void onPostResume() {
		Log.e(TAG, "onPostResume");
		super.onPostResume();
	}

	@Override
	protected void onStart() {
		Log.e(TAG, "onStart");
		super.onStart();
		// Five seconds after each start, the splash image is removed from the splash layout, which
		// also holds the web view.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				FrameLayout splashLayout = findViewById(R.id.splashLayout);
				View splash = splashLayout.findViewById(R.id.splashImage);
				splashLayout.removeView(splash);
				System.gc();
			}
		}, TimeUnit.SECONDS.toMillis(5));
	}

	@Override
	protected void onStop() {
		Log.e(TAG, "onStop");
		super.onStop();
	}

	/**
	 * On message manager.
	 *
	 * @param action Elemento
	 * @param data   Dato recibido
	 * @return O Data
	 */
	@Override
	public Object onMessage(String action, Object data) {
		if (action.equals("orientation")) {
			// data must be an Integer orientation constant; the cast fails on anything else.
			int orientation = (int) data;
			if (this.getRequestedOrientation() != orientation) {
				this.setRequestedOrientation(orientation);
			}
		} else if (action.equals("onPageStarted")) {
			String url = (String) data;
			// The login and app-list pages force the default orientation back, undoing any earlier
			// orientation message.
			if ((url.equals(Global.getLoginUrl())
					|| url.equals(Global.getAppListUrl()))
					&& this.getRequestedOrientation() != Global.ORIENTATION) {
				this.setRequestedOrientation(Global.ORIENTATION);
			}
			// On the login page, compared against the lowercased login URL, globals are reset, the
			// services are stopped and the hover is hidden; every other page shows the hover when
			// it is enabled.
			if (url.equals(Global.getLoginUrl().toLowerCase())) {
				Global.initGlobals();
				SynchroManager.stop(getApplicationContext());
				SendDeviceInfoThread.stop();
				TrackingService.stop(getApplicationContext());
				if (isHoverEnabled()) {
					this.hideHover();
				}
			} else if (isHoverEnabled()) {
				this.showHover();
			}

			// The nativeCore flag is injected only until a page finishes loading after a restore
			// or a render-process recovery.
			if (mIsFirstPage && mIsRestored) {
				appView.loadUrl("javascript:" + "const nativeCore = { isRestored: true };");
			}
			mLoadUrlError = false;
			AMPLogManager.info("Navegación - " + url);
		} else if (action.equals("onPageFinished")) {

			// An access-denied reload leaves mIsFirstPage set, so the retried page still counts as
			// the first page.
			if(!mLoadUrlError)
			{
				mIsFirstPage = false;
			}
		} else if(action.equals("setStatusBarBackgroundColor")){
			// Only on VANILLA_ICE_CREAM and later: the status bar color paints the web view's
			// parent, and the web view gets the content background on top of it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
				int primaryColor = (int) data;
				ViewGroup root = (ViewGroup) appView.getView().getParent();
				root.setBackgroundColor(primaryColor);
				appView.getView().setBackgroundResource(R.color.content_background);
			}
		}
		else if(action.equals("onRenderProcessGone"))
		{
			// On O and later, the message ends with whether the renderer crashed; the detail may
			// be null.
			String msg = "WebView - Proceso finalizado ";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				RenderProcessGoneDetail detail = (RenderProcessGoneDetail) data;
				if(detail != null)
					msg += String.valueOf(detail.didCrash());
			}
			AMPLogManager.error(msg);
			// The dead web view is detached and destroyed, then a new one opens the top of the
			// page stack, or the login URL if the stack is empty. mIsFirstPage and mIsRestored are
			// set so the page receives the nativeCore flag again.
			FrameLayout mainLayout = findViewById(R.id.splashLayout);
			mainLayout.removeAllViews();

			((WebView)appView.getView()).destroy();

			initWebView(Global._PagesStack.isEmpty() ? Global.getLoginUrl() : Global._PagesStack.peek());
			mIsFirstPage = true;
			mIsRestored = true;
		}

		// Every action, handled here or not, is still forwarded to the Cordova base class.
		return super.onMessage(action, data);
	}

	/**
	 * Inicializa la interfaz de usuario.
	 */
	private void initWebView(String url) {
		// init creates appView; its cache is cleared and the URL load starts before the settings
		// below are applied.
		super.init();
		appView.clearCache(true);
		super.loadUrl(url);
		setWebViewSettings((MyWebView)appView.getView());
		setContentView(R.layout.main);

		FrameLayout mainLayout = findViewById(R.id.splashLayout);
		mainLayout.removeView(mainLayout.findViewById(R.id.progressBar1));		// Borro el spinner del layout

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			mainLayout.setBackgroundResource(R.color.colorPrimaryDark);
		}
		// The web view is added last, so the FrameLayout draws it above the splash image until
		// onStart's delayed task removes that image.
		mainLayout.addView(appView.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void initApp() {
		Context context = getApplicationContext();

		// A resource-loading failure only logs and posts the restore dialog; initialization goes
		// on with the language and profile steps.
		try {
			Init.loadResources(context);
		} catch (Exception e) {
			AMPLogManager.error(Global.getStackTraceLog("Error al inicializar la base de datos", e));
			showRestoreDialog();
		}

		Global.checkLanguage(context);

		// The profile's locale is set to the current language code and saved back; a failed save
		// is only logged.
		Global._Profile = FilesManager.loadProfile();

		Global._Profile.setLocale(LanguageManager.getCode());
		try {
			FilesManager.saveProfile(Global._Profile);
		} catch (IOException e) {
			e.printStackTrace();
			AMPLogManager.trace(e.getMessage());
		}
	}

	/**
	 * Sets web view settings.
	 * (Asigna configuraciones al navegador de la aplicacion)
	 *
	 * @param webView
	 */
	private void setWebViewSettings(MyWebView webView) {
		// Obtiene las opciones de configuracion del navegador
		WebSettings settings = webView.getSettings();

		// Asigna las opciones para reficar la pagina dentro de su marco
		settings.setLoadWithOverviewMode(true);

		// Desabilita las funciones de zoom
		settings.setSupportZoom(false);

		// Habilita el uso del viewport amplio
		settings.setUseWideViewPort(true);

		// The touch listener returns false so the web view still handles each touch; it only
		// regains focus on down and up events.
		webView.requestFocus(View.FOCUS_DOWN);

		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
					if (!v.hasFocus()) {
						v.requestFocus();
					}
				}
				return false;
			}
		});

		// Back is handled natively only when the page's JavaScript has not claimed it, and only on
		// key up; returning true consumes the event.
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Si el boton ATRAS no esta conectado a la interfaz Javascript y se presionó se acciona un evento especial
				if (!appView.isButtonPlumbedToJs(KeyEvent.KEYCODE_BACK)
						&& keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					backToPreviousPage();
					return true;
				}
				return false;
			}
		});

		// Debugging starts enabled when the debugEnabled preference is set or the app is built
		// debuggable; mSetDebugEnabledReceiver can change it later.
		WebView.setWebContentsDebuggingEnabled(PreferencesManager.getBooleanPreference(getApplicationContext(), "debugEnabled", false) || (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));

		settings.setMediaPlaybackRequiresUserGesture(false);

		// The Chrome major version in the user agent is checked against the configured minimum,
		// and the user agent is stored in Global.USER_AGENT.
		String userAgent = settings.getUserAgentString();

		String webViewVersion = getWebViewVersion(userAgent);

		checkWebViewVersion(webViewVersion);

		Global.USER_AGENT = userAgent;
	}

	/**
	 * Pops the current page, then loads the new top unless the login page is showing or the stack
	 * became empty, in which case the activity finishes. Example: stack [login, list, app] on app
	 * pops to [login, list] and loads list; stack [login] on login pops to empty and finishes. An
	 * empty stack at entry does nothing.
	 */
	private void backToPreviousPage() {

		if (!Global._PagesStack.empty()) {
			Global._PagesStack.pop();

			if (!appView.getUrl().equals(Global.getLoginUrl()) && !Global._PagesStack.empty()) {
				String url = Global._PagesStack.peek();
				Global.checkAppUrl(getApplicationContext(), url);
				appView.postMessage("backToPreviousPage", url);
				appView.loadUrl(url);
			} else {
				finish();
			}
		}
	}

	/**
	 * Returns the digits after the last "Chrome/" match, or "0" when none is found. Example: "...
	 * Chrome/120.0.1 Mobile ..." gives "120".
	 */
	private String getWebViewVersion(String webViewInfo) {
		String webViewVersion = "0";

		Pattern pattern = Pattern.compile("Chrome/(\\d*)");
		Matcher matcher = pattern.matcher(webViewInfo);

		// Recorrer todas las coincidencias encontradas
		while (matcher.find()) {
			if (matcher.groupCount() == 1)
				webViewVersion = matcher.group(1);
		}

		return webViewVersion;
	}

	private void checkWebViewVersion(String webViewVersion) {
		// The version string is parsed as an int and compared with the minimum from the app
		// settings.
		boolean isWebViewValid = Integer.parseInt(webViewVersion) >= AppSettingsManager.getInstance(getApplicationContext()).getSettings().getMinWebViewVersion();

		if (!isWebViewValid) {
			String title = LanguageManager.getText("WebViewVersionWarningTitle");
			// The warning message is formatted with the application label.
			String message = String.format(LanguageManager.getText("WebViewVersionWarningMessage"), getString(getApplicationInfo().labelRes));
			AlertDialog.Builder builder = UIHelper.createDialog(this);
			builder.setTitle(title)
					.setMessage(message)
					.setCancelable(true)
					.setPositiveButton(LanguageManager.getText("Download"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The Download button opens the store listing for the system WebView
							// package.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
							startActivity(intent);
						}
					})
					.show();
		}
	}

	/**
	 * Stores the raw "level" extra, or 0 when it is absent, without scaling.
	 */
	private BroadcastReceiver mBatteryLevelInfo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Global.BatteryLevel = intent.getIntExtra("level", 0);
		}
	};

	private void discardNotification(int id) {
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}

	/**
	 * Deletes the database file if it exists and reports whether that worked; the OK button on the
	 * report always finishes the activity.
	 */
	DialogInterface.OnClickListener mRestoreListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String message = LanguageManager.getText("DatabaseRestored");
			if (FilesUtil.exists(Path.getDataBasePath(getApplicationContext())) && !FilesUtil.deleteFile(Path.getDataBasePath(getApplicationContext()))) {
				message = LanguageManager.getText("No se pudo reestablecer la base de datos. Vuelva a ejecutar la aplicación.");
			}

			AlertDialog.Builder builder = UIHelper.createDialog(AmplusActivity.this);

			builder.setTitle("")
					.setMessage(message)
					.setPositiveButton("Aceptar", mFinishListener);
			builder.create().show();
		}
	};

	DialogInterface.OnClickListener mFinishListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	/**
	 * Posting through a Handler shows the dialog only after onCreate returns to the main looper.
	 * The positive button resets the database, and the negative button exits.
	 */
	private void showRestoreDialog() {
		m_Handler = new Handler();
		m_Handler.post(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder builder = UIHelper.createDialog(AmplusActivity.this);

				builder.setTitle(LanguageManager.getText("Warning"))
						.setMessage(LanguageManager.getText("DatabaseInitError"));
				builder.setPositiveButton(LanguageManager.getText("RestoreDatabase"), mRestoreListener);
				builder.setNegativeButton(LanguageManager.getText("Exit"), mFinishListener);
				builder.create().show();
			}
		});
	}

	/**
	 * @param adapter this adapter.
	 */
	private void setupForegroundDispatch(final NfcAdapter adapter) {
		if (adapter != null) {
			// SINGLE_TOP brings tag intents to onNewIntent, and FLAG_MUTABLE lets the system add
			// the tag extras to the PendingIntent.
			final Intent intent = new Intent(this, this.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			int flags = PendingIntent.FLAG_MUTABLE;
			final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
			IntentFilter[] filters = null;
			String[][] techList = new String[][]{
					new String[]{"android.nfc.tech.IsoDep",
							"android.nfc.tech.NfcA",
							"android.nfc.tech.NfcB",
							"android.nfc.tech.NfcF",
							"android.nfc.tech.NfcV",
							"android.nfc.tech.Ndef",
							"android.nfc.tech.NdefFormatable",
							"android.nfc.tech.MifareClassic",
							"android.nfc.tech.MifareUltralight"}};

			IntentFilter filterNdef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			IntentFilter filterTech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
			IntentFilter filterTag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
			try {
				// addDataType may throw for a bad MIME type; filters then stays null and dispatch
				// is enabled with the tech list alone.
				filterNdef.addDataType("*/*");
				filters = new IntentFilter[]{
						filterNdef, filterTech, filterTag
				};
			} catch (Exception e) {
				Log.e("TagDispatch", e.toString());
			}
			adapter.enableForegroundDispatch(this, pendingIntent, filters, techList);
		}
	}

	/**
	 * @param adapter this adapter.
	 */
	private void stopForegroundDispatch(final NfcAdapter adapter) {
		if (adapter != null) {
			adapter.disableForegroundDispatch(this);
		}
	}

	/**
	 * Runs on a background thread and only logs whether each permission is granted; newer SDK
	 * levels add permissions to the list.
	 */
	private void logPermissions() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> permissions = new ArrayList<>(Arrays.asList(
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.CAMERA,
						Manifest.permission.RECORD_AUDIO
				));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
					permissions.add(Manifest.permission.ACTIVITY_RECOGNITION);
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					permissions.add(Manifest.permission.POST_NOTIFICATIONS);
					permissions.add("android.permission.READ_MEDIA_AUDIO");
				}

				for (String permission : permissions) {
					AMPLogManager.info(String.format("Permiso - %s - %b", permission, PermissionHelper.hasPermission(getApplicationContext(), permission)));
				}
			}
		}).start();
	}

	/**
	 * Sets crash-report keys from the stored credentials, with UserId as client/contract/login
	 * when the user is found. Any exception is logged as a warning so onCreate continues.
	 */
	private void setCrashlyticsCredentials() {
		try {
			DatabaseManager databaseManager = Global.getDatabaseManager(this.getApplicationContext());
			Credentials credentials = databaseManager.getCredentials();
			if (credentials != null) {
				UserContract user = databaseManager.getUser(credentials.getLogin());
				if (user != null) {
					Crashlytics.setCustomKey("UserId", user.getClient() + "/" + user.getContract() + "/" + user.getLogin());
				}
				Crashlytics.setCustomKey("Client", credentials.getClient());
			}
		} catch (Exception e) {
			AMPLogManager.warn("Crashlytics - setCrashlyticsUserId: " + e.getMessage());
		}
	}

	/**
	 * Runs the "javascript" extra in the web view; LocalBroadcastManager delivers only broadcasts
	 * sent within this app process.
	 */
	private final BroadcastReceiver mExecuteJsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String javascript = intent.getStringExtra("javascript");
			appView.loadUrl("javascript:" + javascript);
		}
	};

	private void registerExecuteJsReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(mExecuteJsReceiver, new IntentFilter("com.obrovio.action.EXECUTE_JS"));
	}

	private void unregisterExecuteJsReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mExecuteJsReceiver);
	}

	/**
	 * Enables or disables web contents debugging for every web view in the process; the setting
	 * defaults to false when the extra is missing.
	 */
	private final BroadcastReceiver mSetDebugEnabledReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean debugEnabled = intent.getBooleanExtra("enabled", false);
			WebView.setWebContentsDebuggingEnabled(debugEnabled);
		}
	};

	private void registerSetDebugEnabledReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(mSetDebugEnabledReceiver, new IntentFilter("com.obrovio.action.SET_DEBUG_ENABLED"));
	}

	private void unregisterSetDebugEnabledReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSetDebugEnabledReceiver);
	}

	private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
		// Starts a sync only if sync is running, the mode is Automatic, more than one frequency
		// period has passed since the last online sync, and data is pending. Example: a frequency
		// of 15 minutes is 900000 ms, so a last sync 20 minutes ago (1200000 ms) triggers it.
		@Override
		public void onAvailable(Network network) {
			super.onAvailable(network);
			Configuration config = Global._Config;
			if(SynchroManager.isRunning() && config != null && config.getSynchronization() != null && config.getSynchronization().getType() == Synchronization.SyncronizationType.Automatic) {
				long freq = TimeUnit.MINUTES.toMillis(Global._Config.getSynchronization().getFrequency());
				long lastTime = SynchroManager.getLastOnlineSynchroDate();
				long now = System.currentTimeMillis();
				long dif = now - lastTime;
				if (dif > freq) {
					if(EntityManager.getDataPendingCount() > 0) {
						SynchroManager.start(getApplicationContext(), false);
					}
				}
			}
			logConnectionInfo();
		}

		@Override
		public void onLost(Network network) {
			super.onLost(network);
			AMPLogManager.info("Conexión - Desconectado");
		}

		@Override
		public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
			super.onCapabilitiesChanged(network, capabilities);
		}

		// Logs the active network type; mobile networks also log the subtype, roaming state and
		// extra info, and nothing is logged when there is no active network.
		private void logConnectionInfo() {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

			if (activeNetwork != null) {
				switch (activeNetwork.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						AMPLogManager.info("Conexión - WIFI");
						break;
					// Móvil
					case ConnectivityManager.TYPE_MOBILE:
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						AMPLogManager.info(String.format(Locale.getDefault(), "Conexión - %s Roaming %s %s"
								, activeNetwork.getSubtypeName()
								, telephonyManager.isNetworkRoaming() ? "SÍ" : "NO"
								, activeNetwork.getExtraInfo()
						));
						break;
					default:
						AMPLogManager.info("Conexión - NONE");
						break;
				}
			}
		}
	};

	private void startNetworkMonitoring() {
		// Monitoring exists only on N and later, and stopNetworkMonitoring uses the same check, so
		// unregistering always matches a registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);

			// The request needs internet capability over Wi-Fi or cellular; either transport
			// satisfies it.
			NetworkRequest request = new NetworkRequest.Builder()
					.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
					.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
					.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
					.build();

			connectivityManager.requestNetwork(request, networkCallback);
		}
	}

	private void stopNetworkMonitoring() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
			connectivityManager.unregisterNetworkCallback(networkCallback);
		}
	}

	/**
	 * When token renewal fails, the page stack is reset to the login URL and that URL is loaded.
	 * The activity is then restarted with CLEAR_TOP and SINGLE_TOP so it comes to the front above
	 * any activities it started.
	 */
	ServiceManager.TokenListener mTokenListener = () -> {
		AMPLogManager.info("Renovación de token - No se ha podido renovar");
		Global._CurrentUrl = Global.getLoginUrl();
		if (Global._PagesStack == null) {
			Global._PagesStack = new Stack<>();
		} else {
			Global._PagesStack.clear();
		}
		Global._PagesStack.push(Global._CurrentUrl);
		super.loadUrl(Global._CurrentUrl);
		Intent i = new Intent(this, AmplusActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	};

	/**
	 * The hover needs both the optional library class on the classpath and the hover flag in the
	 * app settings.
	 */
	private boolean isHoverEnabled() {

		// La librería del hover es opcional
		try {
			Class.forName("io.mattcarroll.hover.HoverView");
		} catch (ClassNotFoundException e) {
			return false;
		}
		return AppSettingsManager.getInstance(getApplicationContext()).getSettings().isHover();
	}

	/**
	 * Builds the hover only while mHoverView is null; the view is created on the UI thread, and a
	 * tap opens settings with request code 1, which onActivityResult handles.
	 */
	private void showHover() {
		if(mHoverView == null) {
			this.runOnUiThread(() -> {
				FrameLayout mainLayout = findViewById(R.id.splashLayout);
				mHoverView = HoverView.createForView(getApplicationContext());
				mainLayout.addView(mHoverView);
				mHoverMenu = new MyHoverMenu(getApplicationContext());
				mHoverView.setMenu(mHoverMenu);
				mHoverView.collapse();
				mHoverView.setTapListener(new HoverView.TapListener() {
					@Override
					public void onTap() {
						Intent intent = new Intent(AmplusActivity.this, SettingsActivity.class);
						intent.putExtra("type", (short)1);
						intent.putExtra("isFromHover", true);
						AmplusActivity.this.startActivityForResult(intent, 1);
						AmplusActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
				});
				updateHoverPendingCount();
			});

			// Every database insert, update or delete refreshes the pending count; hideHover
			// removes this listener.
			Global.getDatabaseManager(this).setActionListener(new DatabaseManager.ActionListener() {
				@Override
				public void onInsert() {
					updateHoverPendingCount();
				}

				@Override
				public void onUpdate() {
					updateHoverPendingCount();
				}

				@Override
				public void onDelete() {
					updateHoverPendingCount();
				}
			});

			SynchroManager.addOnSendDataListener(new SynchroThread.OnSendDataListener() {
				@Override
				public void onStartSend() {

				}

				// During sending, the shown count is pending minus sent: for example, 10 pending
				// with 4 sent shows 6.
				@Override
				public void onDataProgress(int sent, int total) {
					int num = EntityManager.getDataPendingCount() - sent;
					updateHoverPendingCount(num);
				}
				@Override
				public void onStopSend() {

				}

				@Override
				public void onSendData() {
					int num = EntityManager.getDataPendingCount();
					updateHoverPendingCount(num);
				}
			});
		}
	}

	private void updateHoverPendingCount() {
		updateHoverPendingCount(EntityManager.getDataPendingCount());
	}

	/**
	 * The view is removed on the UI thread, and the database listener is cleared straight away on
	 * the calling thread.
	 */
	private void hideHover() {
		this.runOnUiThread(() -> {
			if(mHoverView != null) {
				FrameLayout mainLayout = findViewById(R.id.splashLayout);
				mainLayout.removeView(mHoverView);
				mHoverView = null;
			}
		});
		Global.getDatabaseManager(this).setActionListener(null);
	}

	/**
	 * Skips the update until showHover has created the menu; the text change is posted to the UI
	 * thread.
	 */
	private void updateHoverPendingCount(int count) {
		if(mHoverMenu != null) {
			this.runOnUiThread(() -> {
				mHoverMenu.updatePendingText(String.valueOf(count));
			});
		}
	}
}
