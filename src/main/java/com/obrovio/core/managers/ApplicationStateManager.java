/*
 * Saves and restores the process-wide state kept in Global so the app can continue after an
 * activity is recreated or the process restarts. Scalar settings, the page stack and
 * background-thread flags go either into an Android Bundle or into the "appStatePreferences"
 * SharedPreferences. Larger objects are stored as JSON, one row per key, in an APPSTATE table in
 * the internal database. The table is created by init, which must run before any save, get or
 * remove helper reads or writes it. restore reads the preferences, then the table, then restarts
 * the threads and, last, the tracking service.
 */
package com.obrovio.core.managers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.data.NearbyPoint;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.threads.SendDeviceInfoThread;
import com.obrovio.core.tracking.TrackingService;
import com.obrovio.core.util.InternalDatabaseHelper;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.responses.GetServicesResponse;

import java.util.HashMap;
import java.util.Stack;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;

public class ApplicationStateManager {

	final static String TAG = "ApplicationStateManager";

	/**
	 * Row keys of the APPSTATE table; KEY is the primary key, so each key holds at most one JSON
	 * value.
	 */
	final static String APP_KEY = "APP";
	final static String USER_KEY = "USER";
	final static String ENTITY_KEY = "ENTITY";
	final static String ENTITYWORK_KEY = "ENTITYWORK";
	final static String SERVICES_KEY = "SERVICES";
	final static String SESSION_KEY = "SESSION";
	final static String NEARBYPOINTS_KEY = "NEARBYPOINTS";

	/**
	 * Bundle path: writes only scalars, the page stack and thread flags; the JSON objects are
	 * written to the database by the separate saveX methods.
	 */
	public static void saveInstanceState(Bundle outState) {
		Log.i(TAG, "Guardando estado...");

		saveGlobalPrimitives(outState);
		saveThreadStates(outState);

		Log.i(TAG, "Estado guardado");
	}

	/**
	 * Reloads the JSON objects from APPSTATE and restarts threads from the Bundle; Bundle scalars
	 * and the page stack are restored only by restoreGlobalPrimitives(Context, Bundle).
	 */
	public static void restoreInstanceState(Context context, Bundle savedInstanceState) {
		// Objects
		restoreGlobalObjects(context);

		// Threads
		restoreThreadStates(context, savedInstanceState);
	}

	/**
	 * Same data as saveInstanceState, but in SharedPreferences, so it outlives the process.
	 */
	public static void save(Context context) {
		Log.i(TAG, "Guardando estado...");

		saveGlobalPrimitives(context);
		saveThreadStates(context);

		Log.i(TAG, "Estado guardado");
	}

	/**
	 * Also starts the tracking service when the loaded config asks for it, which the Bundle path
	 * never does.
	 */
	public static void restore(Context context) {
		// Primitives
		restoreGlobalPrimitives(context);
		// Objects
		restoreGlobalObjects(context);

		// Threads
		restoreThreadStates(context);

		// Tracking
		restoreTracking(context);
	}

	/*
	 * GLOBAL PRIMITIVES
	 */

	public static void saveGlobalPrimitives(Bundle outState) {

		// Globals
		Global._CurrentUrl = (Global._PagesStack.size() > 0 ? Global._PagesStack
				.peek() : Global.getLoginUrl());
		// _CurrentUrl has just been set to the top of the page stack, or to the login URL when the
		// stack is empty, so the saved URL always matches the saved stack.
		outState.putString("currentUrl", Global._CurrentUrl);
		outState.putString("appCode", Global.APP_CODE);
		outState.putBoolean("dbEncrypted", Global.DB_ENCRYPTED);
		outState.putInt("orientation", Global.ORIENTATION);
		outState.putBoolean("pushEnabled", Global.PUSH_NOTIFICATION_ENABLED);
		outState.putString("backofficeCode", Global.BACKOFFICE_VERSION);
		outState.putString("appDir", Path.getAppDirName());

		// Stack keeps index 0 at the bottom, so for a stack login, list, detail the array is
		// {login, list, detail}; pushing it back in array order on restore makes detail the top
		// again.
		String[] pagesStack = new String[Global._PagesStack.size()];
		pagesStack = Global._PagesStack.toArray(pagesStack);
		outState.putStringArray("pagesStack", pagesStack);

		outState.putStringArray("staticEntities", Global._StaticEntities);

	}

	/**
	 * Each value is written by its own edit().commit(), which writes to disk before returning, so
	 * keys committed before a failure stay stored.
	 */
	public static void saveGlobalPrimitives(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(
				"appStatePreferences", 0);

		// Globals
		Global._CurrentUrl = (Global._PagesStack.size() > 0 ? Global._PagesStack
				.peek() : Global.getLoginUrl());
		prefs.edit().putString("currentUrl", Global._CurrentUrl).commit();
		prefs.edit().putString("appCode", Global.APP_CODE).commit();
		prefs.edit().putBoolean("dbEncrypted", Global.DB_ENCRYPTED).commit();
		prefs.edit().putInt("orientation", Global.ORIENTATION).commit();
		prefs.edit().putBoolean("pushEnabled", Global.PUSH_NOTIFICATION_ENABLED)
				.commit();
		prefs.edit()
				.putString("backofficeCode", Global.BACKOFFICE_VERSION)
				.commit();
		prefs.edit().putString("appDir", Path.getAppDirName()).commit();

		String[] pagesStack = new String[Global._PagesStack.size()];
		// Pages are joined with commas, e.g. {"a.html","b.html"} becomes "a.html,b.html"; restore
		// splits on commas, so a page path holding a comma would come back as two entries.
		String pagesStackString = TextUtils.join(",",
				Global._PagesStack.toArray(pagesStack));
		prefs.edit().putString("pagesStack", pagesStackString).commit();

		String staticEntitiesString = TextUtils.join(",", Global._StaticEntities);
		prefs.edit().putString("staticEntities", staticEntitiesString).commit();
	}

	/*
	 * THREAD STATES
	 */

	public static void saveThreadStates(Bundle outState) {
		// These flags only record whether each worker was active; restoreThreadStates restarts the
		// ones that were.
		outState.putBoolean("synchroState", SynchroManager.isRunning());
		outState.putBoolean("sendDeviceInfoState", (SendDeviceInfoThread.isEnabled()));
	}

	public static void saveThreadStates(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(
				"appStatePreferences", 0);

		prefs.edit().putBoolean("synchroState", SynchroManager.isRunning())
				.commit();
		prefs.edit()
				.putBoolean("sendDeviceInfoState", (SendDeviceInfoThread.isEnabled()))
				.commit();

	}

	/*
	 * GLOBAL OBJECTS
	 */

	public static void init(Context context) {
		// Must run before any other method that touches APPSTATE, since the helpers query that
		// table directly.
		createAppStateTable(context);
	}

	public static void saveApp(Context context) {
		// When the global is null nothing is written, so an earlier row stays in the table;
		// removeApp clears it.
		if (Global._App != null) {
			saveState(context, APP_KEY, JsonHelper.toJson(Global._App));
		}
	}

	public static void saveEntity(Context context) {
		if (Global._Entity != null) {
			saveState(context, ENTITY_KEY, JsonHelper.toJson(Global._Entity));
		}
	}

	public static void saveEntityWork(Context context) {
		if (Global._EntityWork != null) {
			saveState(context, ENTITYWORK_KEY, JsonHelper.toJson(Global._EntityWork));
		}
	}

	public static void saveServices(Context context) {
		if (Global._Services != null) {
			// The services are wrapped in GetServicesResponse because restoreGlobalObjects
			// deserializes that wrapper type and unwraps it with getServices().
			saveState(
					context,
					SERVICES_KEY,
					JsonHelper.toJson(new GetServicesResponse(Global._Services)));
		}
	}

	public static void saveSession(Context context) {
		if (Global._Session != null) {
			saveState(context, SESSION_KEY, JsonHelper.toJson(Global._Session));
		}
	}

	public static void removeApp(Context context) {
		removeState(context, APP_KEY);
	}

	public static void removeEntity(Context context) {
		removeState(context, ENTITY_KEY);
	}

	public static void removeEntityWork(Context context) {
		removeState(context, ENTITYWORK_KEY);
	}

	public static void removeServices(Context context) {
		removeState(context, SERVICES_KEY);
	}

	public static void removeSession(Context context) {
		removeState(context, SESSION_KEY);
	}

	/**
	 * Deletes every APPSTATE row, including the nearby points.
	 */
	public static void removeAll(Context context) {
		removeAllStates(context);
	}

	/**
	 * Same effect as calling saveApp, saveEntity, saveEntityWork, saveServices and saveSession in
	 * turn; nearby points are not included.
	 */
	@Deprecated
	public static void saveGlobalObjects(Context context) {
		if (Global._App != null) {
			saveState(context, APP_KEY, JsonHelper.toJson(Global._App));
		}
		if (Global._Entity != null) {
			saveState(context, ENTITY_KEY, JsonHelper.toJson(Global._Entity));
		}
		if (Global._EntityWork != null) {
			saveState(context, ENTITYWORK_KEY, JsonHelper.toJson(Global._EntityWork));
		}
		if (Global._Services != null) {
			saveState(
					context,
					SERVICES_KEY,
					JsonHelper.toJson(new GetServicesResponse(Global._Services)));
		}
		if (Global._Session != null) {
			saveState(context, SESSION_KEY, JsonHelper.toJson(Global._Session));
		}
	}

	/*
	 * RESTORE
	 */

	public static void restoreGlobalPrimitives(Context context, Bundle savedInstanceState) {
		String _currentUrl = savedInstanceState.getString("currentUrl");
		// A missing or empty URL keeps the current value instead of clearing it.
		if (_currentUrl != null && _currentUrl.length() > 0) {
			Global._CurrentUrl = _currentUrl;
		}

		String _appCode = savedInstanceState.getString("appCode");
			if (_appCode != null) {
				Global.APP_CODE = _appCode;
			}

		String _appDir = savedInstanceState.getString("appDir");
		if(_appDir != null) {
			Path.setAppDir(context, _appDir, AppSettingsManager.getInstance(context).getSettings().isInDataDir());
		}

		String _backofficeCode = savedInstanceState.getString("backofficeCode");
		if (_backofficeCode != null) {
			Global.BACKOFFICE_VERSION = _backofficeCode;
		}

		// Absent keys fall back to dbEncrypted false, orientation 2 and push disabled.
		Global.DB_ENCRYPTED = savedInstanceState.getBoolean("dbEncrypted", false);

		Global.ORIENTATION =  savedInstanceState.getInt("orientation", 2);

		Global.PUSH_NOTIFICATION_ENABLED = savedInstanceState.getBoolean(
				"pushEnabled", false);

		// Pages stack
		String[] pagesStack = savedInstanceState.getStringArray("pagesStack");
		// The stack is replaced, not merged, and rebuilt bottom to top from the saved array.
		Global._PagesStack = new Stack<String>();

		for (String path : pagesStack) {
			Log.i(TAG, path);
			Global._PagesStack.push(path);
		}

		Global._StaticEntities = savedInstanceState.getStringArray("staticEntities");
	}

	public static void restoreGlobalPrimitives(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(
				"appStatePreferences", 0);

		String _currentUrl = prefs.getString("currentUrl", null);
		if (_currentUrl != null && _currentUrl.length() > 0) {
			Global._CurrentUrl = _currentUrl;
		}

		String _appCode = prefs.getString("appCode", null);
		if (_appCode != null) {
			Global.APP_CODE = _appCode;
		}

		String _appDir = prefs.getString("appDir", null);
		if(_appDir != null) {
			// setAppDir also takes the current isInDataDir setting from AppSettingsManager, so
			// those settings must be readable at this point.
			Path.setAppDir(context, _appDir, AppSettingsManager.getInstance(context).getSettings().isInDataDir());
		}

		String _backofficeCode = prefs.getString("backofficeCode", null);
		if (_backofficeCode != null) {
			Global.BACKOFFICE_VERSION = _backofficeCode;
		}

		Global.DB_ENCRYPTED = prefs.getBoolean("dbEncrypted", false);

		Global.ORIENTATION = prefs.getInt("orientation", 2);

		Global.PUSH_NOTIFICATION_ENABLED = prefs.getBoolean("pushEnabled",
				false);

		String pagesStack = prefs.getString("pagesStack", null);
		// When no page stack was saved, or an empty one, the existing _PagesStack (the login page
		// AmplusActivity starts with) is left as it is.
		if(pagesStack != null && pagesStack.length() > 0) {
			// For "login.html,menu.html" this gives {"login.html","menu.html"}; both are pushed in
			// order, so menu.html ends up on top.
			String[] pagesStackArray = pagesStack.split(",");
			Global._PagesStack = new Stack<String>();

			for (String path : pagesStackArray) {
				Log.i(TAG, path);
				Global._PagesStack.push(path);
			}
		}

		String staticEntitiesString = prefs.getString("staticEntities", null);
		// An empty saved list was stored as "", and "".split(",") returns {""}, so it comes back
		// as a one-element array holding an empty string.
		if(staticEntitiesString != null) {
			Global._StaticEntities = staticEntitiesString.split(",");
		}
	}

	public static void restoreThreadStates(Context context, Bundle savedInstanceState) {

		boolean synchroState = savedInstanceState.getBoolean("synchroState",false);
		boolean sendDeviceInfoState = savedInstanceState.getBoolean("sendDeviceInfoState", false);

		// Synchro
		if (synchroState) {
			// Only restarts synchronization when it was running at save time; a false or absent
			// flag leaves it stopped.
			SynchroManager.start(context, true);
		}


		// SendDeviceInfo
		if (sendDeviceInfoState) {
			// A failure to start the device-info thread is printed and swallowed so restore can go
			// on to the next steps.
			try {
				SendDeviceInfoThread.start(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void restoreThreadStates(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(
				"appStatePreferences", 0);

		boolean synchroState = prefs.getBoolean("synchroState", false);
		boolean sendDeviceInfoState = prefs.getBoolean("sendDeviceInfoState", false);

		// Synchro
		if (synchroState) {
			SynchroManager.start(context, true);
		}


		// SendDeviceInfo
		if (sendDeviceInfoState) {
			try {
				SendDeviceInfoThread.start(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void restoreGlobalObjects(Context context) {

		String json = "";

		Log.i(TAG, "Cargando app");

		json = getState(context, APP_KEY);
		// Null means no row for the key and "" is the column default or an empty save; in both
		// cases the global keeps its current value.
		if (json != null && !json.equals("")) {
			Global._App = JsonHelper.fromJson(json, ApplicationVersion.class);
		} else {
			Log.i(TAG, "APP is null");
		}

		Log.i(TAG, "Cargando credentials");
		// Credentials are not stored in APPSTATE; they are read from the database manager each
		// time.
		Global._Credentials = Global.getDatabaseManager(context).getCredentials();

		Log.i(TAG, "Cargando entity");
		json = getState(context, ENTITY_KEY);
		if (json != null && !json.equals("")) {
			Global._Entity = JsonHelper.fromJson(json, EntityVersion.class);
		} else {
			Log.i(TAG, "ENTITY is null");
		}

		Log.i(TAG, "Cargando entitywork");
		json = getState(context, ENTITYWORK_KEY);
		if (json != null && !json.equals("")) {
			Global._EntityWork = JsonHelper.fromJson(json, EntityWork.class);
		} else {
			Log.i(TAG, "ENTITYWORK is null");
		}

		Log.i(TAG, "Cargando services");
		json = getState(context, SERVICES_KEY);
		if (json != null && !json.equals("")) {
			Global._Services = JsonHelper.fromJson(json, GetServicesResponse.class)
					.getServices();
		} else {
			Log.i(TAG, "SERVICES is null");
		}

		Log.i(TAG, "Cargando session");
		json = getState(context, SESSION_KEY);
		if (json != null && !json.equals("")) {
			// The session comes back as a raw HashMap, so its value types are whatever JsonHelper
			// produces for untyped JSON.
			Global._Session = JsonHelper.fromJson(json, HashMap.class);
		} else {
			Log.i(TAG, "SESSION is null");
		}
	}

	private static void restoreTracking(Context context) {
		// The service is started only when a config exists, its tracking mode is not None and the
		// service is not already running, so repeated restores do not start it twice.
		if (Global._Config != null
				&& Global._Config.getTrackingConfig().getMode() != DevConfig.DevConfigMode.None) {
			if (!Global.isServiceRunning(context, TrackingService.class)) {
				TrackingService.start(context);
			}
		}
	}

	public static void saveNearbyPoints(Context context) {
		// Null points are stored as "", which loadNearbyPoints treats as absent, so the global
		// keeps its value instead of being set to null.
		saveState(context, NEARBYPOINTS_KEY,
				Global._NearbyPoints != null ? JsonHelper.toJson(Global._NearbyPoints)
						: "");
	}

	public static void loadNearbyPoints(Context context) {

		String json = "";

		Log.i(TAG, "Cargando puntos cercanos");
		json = getState(context, NEARBYPOINTS_KEY);
		if (json != null && !json.equals("")) {
			Log.d("NEARBY", json);
			Global._NearbyPoints = (NearbyPoint[]) JsonHelper.fromJson(json, NearbyPoint[].class);
		} else {
			Log.i(TAG, "NEARBYPOINTS is null");
		}
	}

	/**
	 * Each static synchronized helper opens its own database handle and closes it in finally; they
	 * share the class lock, so their calls do not interleave.
	 */
	private synchronized static void saveState(Context context, String key, String value) {
		SQLiteDatabase db = openDatabase(context);

		ContentValues values = new ContentValues();
		values.put("KEY", key);
		values.put("VALUE", value);
		try {
			// replaceOrThrow replaces an existing row with the same KEY, so saving a key twice
			// keeps only the latest value.
			db.replaceOrThrow("APPSTATE", null, values);
		} catch (SQLiteException ex) {
			throw ex;
		} finally {
			db.close();
		}
	}

	private synchronized static String getState(Context context, String key) {
		SQLiteDatabase db = openDatabase(context);
		String result = null;

		try {
			Cursor c = db.query("APPSTATE", new String[] { "VALUE" }, "KEY=?",
					new String[] { key }, null, null, null);
			// moveToFirst is false when no row matches, and the method then returns null.
			if (c.moveToFirst()) {
				result = c.getString(0);
			}
			c.close();
		} catch (SQLiteException ex) {
			throw ex;
		} finally {
			db.close();
		}

		return result;
	}

	private synchronized static void removeState(Context context, String key) {
		SQLiteDatabase db = openDatabase(context);

		try {
			db.delete("APPSTATE", "KEY=?", new String[] { key });
		} catch (SQLiteException ex) {
			throw ex;
		} finally {
			db.close();
		}
	}

	private synchronized static void removeAllStates(Context context) {
		SQLiteDatabase db = openDatabase(context);

		try {
			db.delete("APPSTATE", null, null);
		} catch (SQLiteException ex) {
			throw ex;
		} finally {
			db.close();
		}
	}

	private static void createAppStateTable(Context context) {

		SQLiteDatabase db = openDatabase(context);

		try {

			// VALUE allows NULL and defaults to '', which the readers treat as no saved value.
			db.execSQL("CREATE TABLE IF NOT EXISTS [APPSTATE] " + "([KEY] TEXT  NOT NULL PRIMARY KEY,"
					+ "[VALUE] TEXT DEFAULT '' NULL)");

		} catch (SQLiteException ex) {
			throw ex;
		} finally {
			db.close();
		}
	}

	private static SQLiteDatabase openDatabase(Context context) {

		// Each caller closes the returned handle itself once its one statement has run.
		SQLiteDatabase result = InternalDatabaseHelper.openDatabase(context);
		return result;
	}

}
