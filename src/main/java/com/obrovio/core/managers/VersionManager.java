package com.obrovio.core.managers;

import android.content.Context;
import android.os.Handler;

import com.obrovio.core.BuildConfig;
import com.obrovio.core.data.configuration.Configuration;
import com.obrovio.core.data.configuration.UrlConfig;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.push.PushManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.NotificationHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.sqliteprovider.connectors.InternalConnector;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gestiona los cambios necesarios en la aplicación cuando se actualiza la versión.
 *
 */
public class VersionManager {

	/* package */ final static String FIRST_RUN_PREFERENCE = "firstrun";
	/* package */ final static String CORE_VERSION_CODE = "coreVersionCode";
	/* package */ final static String APP_VERSION_CODE = "appVersionCode";
	/* package */ final static String APP_VERSION_NAME = "appVersion";
	
	/**
	 * Indica la versión del core actual en la que realizamos los cambios.
	 */
	/* package */ final static int CURRENT_CORE_VERSION_CODE = BuildConfig.CORE_VERSION_CODE;
	
	/* package */ static int mPreviousCoreVersion = 0;
	/* package */ static int mPreviousAppVersion = 0;
	
	/* package */ static Handler mHandler;
	
		
	/**
	 * Must run before makeChanges and makeDatabaseChanges, since both branch on these stored
	 * values rather than reading preferences again.
	 */
	public static void loadVersionCodes(Context context) {
		mPreviousAppVersion = getInstalledAppVersion(context);
		mPreviousCoreVersion = getInstalledCoreVersion(context);
	}
	
	/**
	 * Realiza las acciones necesarias cuando una nueva versión de la aplicación
	 * se ejecuta por primera vez.
	 * @param context Contexto
	 */
	public static void makeChanges(Context context) {
		
		// On first run no migration step runs; the current versions are stored directly.
		if (VersionManager.checkIfFirstRun(context)) {
			AMPLogManager.info("Primera ejecución");
			VersionManager.makeFirstRunOperations(context);
		}
		else {
			// These stored new versions but leave mPreviousCoreVersion unchanged, so the steps
			// below still see the old version during this run.
			VersionManager.checkCoreUpdate(context, VersionManager.mPreviousCoreVersion);
			VersionManager.checkAppUpdate(context, VersionManager.mPreviousAppVersion);
			
			// Each "<" step runs once for any upgrade from an older core; "==" steps run only when
			// upgrading from exactly that version.
			if (VersionManager.mPreviousCoreVersion < 47) {
				PreferencesManager.removePreference(context, "sendEntityNames");
			}

			if (VersionManager.mPreviousCoreVersion < 51) {			
				VersionManager.addUrlConfigList(context);
			}

			if (VersionManager.mPreviousCoreVersion < 67) {
				VersionManager.removeRootDirectoryPreference(context);
			}

			if (VersionManager.mPreviousCoreVersion < 84) {
				VersionManager.addAskForVehicleParam(context);
			}

			if (VersionManager.mPreviousCoreVersion == 84) {
				// Eliminar canal de notificaciones antiguo.
				VersionManager.deleteOldMessagingNotificationChannel(context);
			}

			if (VersionManager.mPreviousCoreVersion == 92) {
				PushManager.removeToken(context);
			}

			// For any core before 100, this runs after the step for versions before 51, so the URL
			// list just loaded from config.xml is rebuilt again.
			if (VersionManager.mPreviousCoreVersion < 100) {
				// Limpiamos la lista de URLs, ¡y actualizamos la url actual por si se ha modificado!
				VersionManager.updateUrlConfigList(context);
			}
		}
	}
	
	public static void makeDatabaseChanges(Context context) {		
		
		// Zero means the codes were not loaded yet; it is also the stored default, so a fresh
		// install reloads and still sees 0.
		if (VersionManager.mPreviousCoreVersion == 0) {
			VersionManager.loadVersionCodes(context);
		}
		
		// With a previous version of 0, as on a fresh install, every step below runs as well.
		if (VersionManager.mPreviousCoreVersion < 47) {
			// Borrar y recrear las tablas
			DatabaseManager db = Global.getDatabaseManager();
			db.dropTable("_Resources_List");
			db.dropTable("_Application_State");
			db.deleteLastSynchroDate(InternalConnector.LastSynchroType.RESOURCE);
			// Versions 33 and 34 also get their field-service tables dropped so initDB rebuilds
			// them.
			if (mPreviousCoreVersion == 33 || mPreviousCoreVersion == 34) {
				db.dropTable("_FieldServicesTemplates");
				db.dropTable("_FieldServicesTasks");
				db.dropTable("_FieldServicesAttachments");
			}
			
			try {
				// Failures only print a stack trace; the migration for versions before 79 still
				// runs afterwards.
				db.initDB(context);
			}  catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (VersionManager.mPreviousCoreVersion < 79) {
			VersionManager.addOperationIdColumn();
		}
		
	}
	
	private static void checkAppUpdate(Context context, int previousAppVersion) {
		int currentAppVersion = Global.getAppVersionCode(context);
		// Si se ha actualizado
		if (previousAppVersion < currentAppVersion) {
			// Se guarda la nueva versión
			PreferencesManager.putIntPreference(context, APP_VERSION_CODE, currentAppVersion);
			Global.UPDATED = true;

			AMPLogManager.info("Actualización de la aplicación");
		}
	}
	
	private static void checkCoreUpdate(Context context, int previousCoreVersion) {
		if (previousCoreVersion < VersionManager.CURRENT_CORE_VERSION_CODE) {
			// Se guarda la nueva versión del core
			PreferencesManager.putIntPreference(context, CORE_VERSION_CODE, VersionManager.CURRENT_CORE_VERSION_CODE);
		}
	}
	

	private static int getInstalledCoreVersion(Context context) {
		int version = PreferencesManager.getIntPreference(context, CORE_VERSION_CODE, 0);
		
		return version;
	}
	
	/**
	 * Obtiene el appVersionCode almacenado en las preferencias del usuario.
	 */
	private static int getInstalledAppVersion(Context context) {
		
		int version = PreferencesManager.getIntPreference(context, APP_VERSION_CODE, 0);
		
		return version;
	}
	
	private static boolean checkIfFirstRun(Context context) {
		// Comprobamos si ésta es nuestra primera ejecución,
		// en base a si hemos guardado el flag de que ya no se está ejecutando por primera vez.
		boolean result = PreferencesManager.getBooleanPreference(context, FIRST_RUN_PREFERENCE, true);
		
		return result;
	}
	
	/**
	 * Operaciones a realizar en la primera ejecución.
	 * @param context Contexto
	 */
	private static void makeFirstRunOperations(Context context) {
		// Se guardan los valores de las versiones, para que en las siguientes ejecuciones no vuelvan a entrar aquí.
		PreferencesManager.putBooleanPreference(context, FIRST_RUN_PREFERENCE, false);
		int appVersion = Global.getAppVersionCode(context);
		PreferencesManager.putIntPreference(context, CORE_VERSION_CODE, VersionManager.CURRENT_CORE_VERSION_CODE);
		PreferencesManager.putIntPreference(context, APP_VERSION_CODE, appVersion);
		
		// Creación del directorio de la aplicación.
		// Primero lo borramos por si estuviera medio creado.
		FilesUtil.deleteDirectory(Path.getAppDir());
		FilesUtil.createDirectory(Path.getAppDir(), false);
		FilesUtil.createDirectory(Path.getDataDir(), true);
		
		// El flag FIRST_RUN nos indicará que se está ejecutando la aplicación por primera vez.
		Global.FIRST_RUN = true;
	}
	
	/**
	 * Carga el listado de configuraciones de URL del fichero config.xml
	 */
	private static void addUrlConfigList(Context context) {
		try {
			final InputStream in = context.getResources().getAssets().open("config.xml");
			
			Configuration configNode = new Configuration();
			configNode.loadData(in);
			
			Global._Config.setUrls(configNode.getUrls());
			Global.saveConfig(context);
			
		} catch (IOException e) {
            
			AMPLogManager.error("[addUrlConfigList] " + e.getMessage());
            
        }
	}

	/**
	 * Elimina de las preferencias la ruta del directorio raíz.
	 * @param context Contexto
	 */
	public static void removeRootDirectoryPreference(Context context) {
		PreferencesManager.removePreference(context, "rootDirectoryName");
	}
	
	/**
	 * Agrega campo "$operation_id" a todas las entidades. 
	 */
	private static void addOperationIdColumn() {
		// Columna a añadir 
		final ColumnDefinition operationIdColumn = new ColumnDefinition("$operation_id", ColumnDefinition.ColumnType.TEXT, "", false, false, false, false, 0);
		
		EntityManager.addNewEntityColumns(new ColumnDefinition[] { operationIdColumn } );	
	}

	/**
	 * Añade el campo para la configuración ASK_FOR_VEHICLE.
	 * @param context Contexto.
	 */
	private static void addAskForVehicleParam(Context context) {
		try {
			final InputStream in = context.getResources().getAssets().open("config.xml");
			
			Configuration configNode = new Configuration();
			configNode.loadData(in);

			
			Global._Config.setAskForVehicle(configNode.isAskForVehicle());
			Global.saveConfig(context);
		} catch (IOException e) {
            
			AMPLogManager.error("[addAskForVehicleParam] " + e.getMessage());
            
        }
	}

	/**
	 * Elimina el canal de notificaciones antiguo.
	 * @param context Contexto.
	 */
	private static void deleteOldMessagingNotificationChannel(Context context) {
		// Eliminar canal antiguo
		NotificationHelper.deleteOldMessagingNotificationChannel(context);
	}

	/**
	 * Borra la lista de URLs actual y actualiza la URL actual por si se ha modificado en la nueva versión del fichero config.xml
	 * @param context Contexto.
	 */
	private static void updateUrlConfigList(Context context) {
		try {
			// Matching ignores case; a null URL here would throw NullPointerException, which the
			// IOException catch does not handle.
			String currentURL = Global._Config.getURLServices().toLowerCase();
			String currentURLName = "";

			// 1. Comprobar si la url actual está en la lista de URLs. Si está, guardar su nombre para asignar la nueva URL luego.
			for (UrlConfig item : Global._Config.getUrls()) {
				if (item.getUrl().toLowerCase().equals(currentURL)) {
					currentURLName = item.getName();
					break;
				}
			}

			// 2. Cargar la URL configurada en "assets/config.xml"
			final InputStream in = context.getResources().getAssets().open("config.xml");
			
			Configuration configNode = new Configuration();
			configNode.loadData(in);
			
			// 3. Borrar la lista de URL's actual y rellenarla con la del fichero "assets/config.xml"
			Global._Config.setUrls(configNode.getUrls());

			// 4. Cargar la URL guardada que estaba configurada y asignarle la URL cargada en el paso 2 con el mismo nombre (si encontramos la que estaba configurada previamente)
			if (currentURLName.length() > 0) {
				for (UrlConfig item : configNode.getUrls()) {
					if (item.getName().equals(currentURLName)) {
						Global._Config.setURLSevices(item.getUrl());
						break;
					}
				}
			}

			// Saved even when no name matched, so the list is still replaced by the config.xml
			// list.
			Global.saveConfig(context);
		} catch (IOException e) {
            
			AMPLogManager.error("[updateUrlConfigList] " + e.getMessage());
            
        }
	}
	
	/**
	 * Muestra un modal de carga
	 * @param context Contexto
	 */
	private static void showProgressDialog(final Context context, final String title, final String msg) {		
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one.
		mHandler = new Handler();
		mHandler.post(new Runnable() {			
			@Override
			public void run() {
				UIHelper.showProgressDialog(context, title, msg);				
			}
		});
	}
	
	/**
	 * Elimina el modal de carga
	 */
	private static void dismissProgressDialog() {
		// Throws NullPointerException when showProgressDialog has not run first.
		mHandler.post(new Runnable() {			
			@Override
			public void run() {
				UIHelper.dismissProgressDialog();
				mHandler = null;
			}
		});
	}
	
}
