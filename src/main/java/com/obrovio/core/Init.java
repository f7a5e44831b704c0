package com.obrovio.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.AppSettings;
import com.obrovio.core.globals.Crashlytics;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.AssetFilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.VersionManager;
import com.obrovio.core.push.PushManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.NotificationHelper;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.Configuration;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Init {
    static Handler mHandler;
    /**
     * Reads the settings, validates them, then copies them into the global configuration. Any
     * failure is logged and shown in a dialog instead of thrown, and closing that dialog finishes
     * the host only when the context is an Activity.
     */
    public static void loadSettings(final Context context) {
        try {
            // The context is not read from the file; the database setup that follows needs it
            // even when the file is missing or invalid.
            setContext(context);
            //cargar la seeting
            final AppSettings appSettings = AppSettingsManager.getInstance(context).load();

            //Comprueba que la configuración es correcta
            try {
                // Validation must run before any setter of the file's values, so an invalid file
                // never leaves them partly assigned.
                checkSettings(appSettings);
            } catch (Exception ex) {
                AMPLogManager.error(ex.getMessage());
                showAlertDialog(context, "Error de configuración", ex.getMessage(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (context instanceof Activity) ((Activity) context).finish();
                    }
                });
                // Returns before the setters run, so an invalid file leaves every value of the
                // file at its previous value.
                return;
            }

            //Asigna las propiedades de AppSettings a las variables de configuración
            // The application directory is set here, and the database setup in initialize later
            // creates this directory, so the call has to stay before initDB.
            setRootDirectoryName(context, appSettings.getDirectoryName(), appSettings.isInDataDir());
            setDbEncrypted(appSettings.isDbEncrypted());
            setOrientation(appSettings.getOrientation());
            setAppCode(appSettings.getAppCode());
            setPushSenderId(appSettings.getPushSenderId());
            setNonDeleteEntities(appSettings.getNonDeleteEntities());
            setDefaultClient(appSettings.getDefaultClient());
            setUseDatetimeOffset(appSettings.isUseDatetimeOffset());
            setUseDatetimeOffsetGet(appSettings.isUseDatetimeOffsetGet());
            setUiVersion(appSettings.getUiVersion());
            setDefaultLanguageId(appSettings.getDefaultLanguageId());
            setWithAntiFilter(appSettings.isWithAntiFilter());
            // The device id comes from the context rather than from the settings, and setDeviceId
            // also passes it to Crashlytics.
            setDeviceId(DeviceUtil.getDeviceID(context));
            setConnectionParams(appSettings.getConnectionParams());
        } catch (Exception ex) {
            AMPLogManager.error(Global.getStackTraceLog("Ocurrió un error al leer el fichero de configuración inicial", ex));
            showAlertDialog(context, "Error de configuración", "Ocurrió un error al leer el fichero de configuración inicial", new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (context instanceof Activity) ((Activity) context).finish();
                }
            });
        }
    }

    /**
     * Configuration has to load before the languages, and the language check has to run before the
     * locale is configured. An IOException from this chain reaches the caller.
     */
    public static void loadResources(Context context) throws IOException {
        Global.loadConfig(context);
        Global.loadLanguages();
        Global.checkLanguage(context);
        Global.configureLocale(context);
    }

    /**
     * Applies any version changes before copying the asset files. AmplusActivity starts only when
     * the copy finishes, and the calling activity then finishes.
     */
    public static void run(final Activity activity){
        Context context = activity.getApplicationContext();
        // Aplica los cambios de versión
        configureVersion(context);
        // Copia en el directorio de archivos los necesarios
        copyAssetFiles(activity);
    }

    /**
     * The settings, preferences, database, states and resources load only when hasPermissions
     * passes. The notification channels are created in every case.
     */
    public static void initialize(Context context) {

        // Below Android Q the whole load depends on READ_PHONE_STATE; on Q and later this check
        // always passes.
        if (hasPermissions(context)) {
            // Lee los parámetros de configuración de la aplicación
            loadSettings(context);
            //Lee los parámetros de la configuración del usuario
            loadPreferences(context);
            // Inicializa la base de datos
            initDB(context);
            //Inicializa los estados
            ApplicationStateManager.init(context);
            // Carga los recursos
            try {
                // A resource load failure is only logged, so startup goes on with whatever loaded
                // before the error.
                loadResources(context);
            } catch (IOException ex) {
                AMPLogManager.error(ex.getMessage());
            }
        }

        AMPLogManager.info("Inicialización del proceso");

        //Crea los canales de notificaciones
        NotificationHelper.createMessagingNotificationChannel(context);
        NotificationHelper.createTrackingNotificationChannel(context);
        NotificationHelper.createRecordingNotificationChannel(context);
        NotificationHelper.createSyncNotificationChannel(context);
    }

    /**
     * On Q and later this returns true without checking any permission.
     */
    private static boolean hasPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return PermissionHelper.hasPermission(context, Manifest.permission.READ_PHONE_STATE);
        }
        return true;
    }

    private static void checkSettings(AppSettings appSettings) throws Exception{
        if (appSettings.getDirectoryName() == null || appSettings.getDirectoryName().length() == 0) throw new Exception("El parámetro directoryName no puede estar vacío.");
        // The orientation must lie in -1..14, with both ends allowed. A value of 15 or -2 is
        // rejected.
        if (appSettings.getOrientation() < -1 || appSettings.getOrientation() > 14) throw new Exception("El parámetro orientation ha de tener un valor entre -1 y 14");
        if (appSettings.getAppCode() == null || appSettings.getAppCode().length() == 0) throw new Exception("El parámetro appCode no puede estar vacío.");
        // Push Settings
        if (appSettings.getPushSenderId() == null || appSettings.getPushSenderId().length() == 0) throw new Exception("El parámetro pushSenderId no puede estar vacío.");
    }

    /**
     * The dialog is posted through a Handler so it runs on the looper of the calling thread. That
     * thread needs a Looper, or the Handler constructor throws.
     */
    private static void showAlertDialog(final Context context, final String title, final String message, final DialogInterface.OnDismissListener dismissListener) {
        mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = UIHelper.createDialog(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(true);
                builder.setOnDismissListener(dismissListener);
                builder.create().show();
            }
        });
    }

    private static void initDB(Context context) {
        // The native library has to load before the database manager opens the database.
        System.loadLibrary("sqliteX");

        // Creates the directory that setRootDirectoryName assigned, before the database file is
        // opened inside it.
        FilesUtil.createDirectory(Path.getAppDir(), false);

        // Carga la base de datos
        Global.getDatabaseManager().initDB(context);
    }

    /**
     * Asigna en la variables de configuración el contexto que se recibe como parámetro.
     * @param context Contexto a asignar.
     */
    private static void setContext(Context context) {
        Global._Context = context;
    }

    /**
     * Asigna el directorio raíz de la aplicación.
     * @param dirName Nombre del directorio de datos de la aplicación y base de datos sin extensión
     */
    private static void setRootDirectoryName(Context context, String dirName, boolean isInDataDir) {
        Path.setAppDir(context, dirName, isInDataDir);
    }

    /**
     * Asigna en la variables de configuración si la Base de datos está encriptada.
     * @param in Valor booleano que indica si la Base de datos está encriptada.
     */
    private static void setDbEncrypted(boolean in) {
        Global.DB_ENCRYPTED = in;
    }

    /**
     * Asigna en la variables de configuración si las notificaciones están activadas.
     * @param in Valor booleano que indica si las notificaciones están activadas.
     */
    private static void setPushNotificationEnabled(boolean in) {
        Global.PUSH_NOTIFICATION_ENABLED = in;
    }

    /**
     * Asigna en la variables de configuración la orientación de la pantalla [-1: Automática, 0: Horizontal, 1: Vertical].
     * @param in Valor que indica la orientación de la pantalla [-1: Automática, 0: Horizontal, 1: Vertical].
     */
    private static void setOrientation(int in) {
        Global.ORIENTATION = in;
    }

    private static void setAppCode(String value) {
        Global.APP_CODE = value;
    }

    private static void setNonDeleteEntities(String[] entities) {
        // A null list becomes an empty array, so readers of _StaticEntities never receive null.
        Global._StaticEntities = entities == null ? new String[] {} : entities;
    }

    private static void setPushSenderId(String value) { PushManager.SENDER_ID = value; }

    private static void setDefaultClient(String value) {
        Global._DefaultClient = value;
    }

    private static void setUseDatetimeOffset(boolean value) {
        Configuration.setUseDatetimeOffset(value);
    }

    private static void setUseDatetimeOffsetGet(boolean value) {
        Configuration.setUseDatetimeOffsetGet(value);
    }

    private static void setWithAntiFilter(boolean value) {
        Global._WithAntiFilter = value;
    }

    /**
     * The id is stored before the Crashlytics call, so a Crashlytics failure is only logged and
     * the id is kept.
     */
    private static void setDeviceId(String value) {
        Global._DeviceId = value;
            try {
                Crashlytics.setCustomKey("DeviceId", value);
            } catch (Exception ex) {
                AMPLogManager.warn("Crashlytics - setDeviceId: " + ex.getMessage());
            }
    }

    private static void setUiVersion(int value) {
        // Only 1 and 2 are accepted. Any other value, such as 0 or 3, falls back to 2.
        if (value < 1 || value > 2) {
            value = 2;
        }
        Global.setUiVersion(value);
    }

    private static void setDefaultLanguageId(long value) {
        LanguageManager.DEFAULT_LANGUAGE_ID = value;
    }

    private static void setConnectionParams(AppSettings.ConnectionParams value) {
        // With no connection params, the webservice timeouts and certificate setting keep their
        // current values.
        if (value != null) {
            com.obrovio.webservice.Configuration.setConnectionTimeout(value.getConnectionTimeout());
            com.obrovio.webservice.Configuration.setReadTimeout(value.getReadTimeout());
            com.obrovio.webservice.Configuration.setTrustAllCerts(value.isTrustAllCerts());
        }
    }

    private static void configureVersion(Context context) {
        VersionManager.loadVersionCodes(context);
        VersionManager.makeChanges(context);
        // Database version changes are skipped on the first run, and the flag is cleared so later
        // runs apply them.
        if (!Global.FIRST_RUN) {
            VersionManager.makeDatabaseChanges(context);
        }
        else {
            Global.FIRST_RUN = false;
        }
    }

    private static void copyAssetFiles(final Activity activity) {
        AssetFilesManager assetFilesManager = AssetFilesManager.getInstance(activity.getApplicationContext());
        assetFilesManager.init(() -> {
            activity.startActivity(new Intent(activity, AmplusActivity.class));
            activity.finish();
        });
    }

    private static void moveAppDir(Context context) {
        File fromDir;
        if (AppSettingsManager.getInstance(context).getSettings().isInDataDir()) {
            fromDir = new File(FilesUtil.getExternalPath(), Path.getAppDirName() + "/Data");
        }
        else {
            fromDir = new File(context.getExternalFilesDir(null), "Data");
        }
        if (fromDir.exists()) {
            try {
                File toDir = new File(Path.getDataDir());
                // Deletes the destination before the move so it can receive fromDir. The later
                // delete removes only the parent of the source, and only if that parent is empty.
                FilesUtil.deleteDirectory(toDir);
                FileUtils.moveDirectory(fromDir, toDir);
                fromDir.getParentFile().delete();
                AMPLogManager.info(String.format("Cambio de directorio - Origen: %s Destino: %s", fromDir.getPath(), toDir.getPath()));
            } catch (Exception ex) {
                AMPLogManager.error("Cambio de directorio - Error: " + ex.getMessage());
            }
        }
    }

    private static void loadPreferences(Context context) {
        // Falls back to "1.0" when the preference has never been stored.
        Global.BACKOFFICE_VERSION = PreferencesManager.getStringPreference(context, "backofficeVersion", "1.0");
    }
}
