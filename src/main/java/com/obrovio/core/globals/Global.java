/*
 * Keeps process-wide static state for an Android client and offers helpers that work on it. The
 * state covers the context, credentials and token, the loaded application and entity, the service
 * list, the XML and user configuration, and lazily created database and web-service managers.
 * loadConfig reads config.xml from private storage, or from the bundled asset (which it then
 * writes back). It then resets the service list to the config's URL service and drops URLs with
 * duplicate names. Many methods read these statics directly, so _Context, _Services, _Entities,
 * _Profile and _Config must be set before the methods that use them. Other helpers compare
 * versions, read package info, format stack traces and broadcast JavaScript to run.
 */
package com.obrovio.core.globals;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.data.NearbyPoint;
import com.obrovio.core.data.configuration.Configuration;
import com.obrovio.core.data.configuration.UrlConfig;
import com.obrovio.core.data.html.JSProfile;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.LastSynchroDateManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.WebServiceManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.cryptographer.CryptoProviderFactory;
import com.obrovio.core.util.cryptographer.Cryptographer;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.InternalConnector;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.ServiceInfo;
import com.obrovio.webservice.responses.UserConfigResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Global {
    public static final int DEVICE_PLATFORM_VERSION = 2;
    public static final int AMPLUS_PLATFORM_VERSION = 2;
    public static final int LAST_UI_VERSION = 2;
    public static final boolean _DEBUG = true;

    /**
     * The no-argument getDatabaseManager and changeServices read this context, and deleteGlobals
     * sets it to null, so it must be set again before those calls.
     */
    public static Context _Context;
    /// Gestion Interna.

    public static void initGlobals() {
        // Puts an empty-string token back in place of null, so code that reads _Token after this
        // gets an object. _Config, _Services, _Entities and _Context are left as they are.
        _Token = new SecurityToken("");
        _Entity = null;
        _EntityWork = null;
        _App = null;
        _Credentials = null;
    }

    /**
     * Unlike initGlobals this also nulls _Token, _Config, _Services, _Entities and _Context.
     * _Profile, _Session and the two managers are kept, so the database manager built earlier
     * stays in use.
     */
    public static void deleteGlobals() {
        _App = null;
        _Config = null;
        _Context = null;
        _Credentials = null;
        _Entities = null;
        _Entity = null;
        _EntityWork = null;
        _Services = null;
        _Token = null;
    }

    /// Multi usuario.

    public static EntityVersion _Entity;
    public static EntityWork _EntityWork;
    public static ApplicationVersion _App;
    public static ArrayList<EntityVersion> _Entities;
    public static JSProfile _Profile;
    public static HashMap<String, String> _Session;

    /// Cabeceras para la comunicación con los servicios web.

    public static Credentials _Credentials;
    public static SecurityToken _Token = new SecurityToken("");

    /// Rutas del login y del appList; setUiVersion sustituye la versión "v2" de la ruta por la indicada.

    private static String _LoginUrlPath = "Data/lib/layout/screens/v2/loginscreen.html";
    private static String _ApplistUrlPath = "Data/lib/layout/screens/v2/applistscreen.html";

    /**
     * The whole result is lowercased, including the directory from Path.getAppDir, not just the
     * relative path.
     */
    public static String getLoginUrl() {
        return "file://".concat(Path.getAppDir().concat(_LoginUrlPath)).toLowerCase();
    }

    public static String getAppListUrl() {
        return "file://".concat(Path.getAppDir().concat(_ApplistUrlPath)).toLowerCase();
    }

    /**
     * Example: uiVersion 1 turns "screens/v2/" into "screens/v1/" in both paths. Only the text
     * "v2" is replaced, so after one change a later call finds nothing to replace. A call with 2
     * changes nothing.
     */
    public static void setUiVersion(int uiVersion) {
        if (uiVersion != LAST_UI_VERSION) {
            String dir = String.format(Locale.ENGLISH, "v%d", uiVersion);

            _LoginUrlPath = _LoginUrlPath.replace("v2", dir);
            _ApplistUrlPath = _ApplistUrlPath.replace("v2", dir);

        }
    }

    /**
     * The match is case-sensitive, so a fault string that says "Token" but not "token" is not
     * treated as a token failure.
     */
    public static boolean checkTokenFailed(SoapException e) {
        String faultstring = e.getFault().getFaultString();
        return faultstring.contains("token");
    }

    /// Se manejan dos servicios, uno limitado a sí mismo y contra el que sólo hay que hacer un GetUrls,
    /// y otro con todos los WS de AMPLus.

    public static ArrayList<ServiceInfo> _Services;

    /// Configuración XML.

    public static Configuration _Config;
    public static NearbyPoint[] _NearbyPoints;
    public static String _CurrentUrl = "";
    public static Stack<String> _PagesStack = new Stack<String>();
    public static String[] _StaticEntities = new String[0];
    public static String _DefaultClient = "";
    public static boolean _Restored = false;
    public static String _DeviceId = "";

    /// Interfaz web.

    public static boolean _WithAntiFilter = false;



    /// Gestión de base de datos.

    static DatabaseManager DBMGR;
    public static final String DB_NAME = "AMPlus.s3db";
    public static final String PLATFORM_NAME = "Android";
    public static final String DECIMAL_SEPARATOR = ".";
    public static final boolean SHA256_SUPPORT = false;

    static WebServiceManager WSMGR;

    /**
     * When the private config.xml is missing or empty, the asset copy is loaded first and then
     * saved, because saveConfig serializes the in-memory _Config.
     */
    public static void loadConfig(Context context) throws IOException {
        _Config = new Configuration();

        File fileConfig = context.getFileStreamPath("config.xml");

        if (fileConfig.exists() && fileConfig.length() > 0) {
            //Si existe, cargar config de fichero config.xml.
            FileInputStream is = context.openFileInput("config.xml");
            _Config.loadData(is);
        } else {
            InputStream is = context.getResources().getAssets().open("config.xml");
            _Config.loadData(is);
            saveConfig(context);
        }

        // This replaces any service list downloaded earlier with the single URL service from the
        // configuration.
        changeServiceUrl(_Config.getURLServices());
        _Config.setUrls(removeDuplicatedUrls(_Config.getUrls()));
    }

    public static void loadLanguages() {
        if (Global._Config != null)
            LanguageManager.loadLanguages(_Config.getConfigLanguage());
        else
            LanguageManager.loadLanguages();
    }

    /**
     * The configuration is serialized to XML and overwrites the private config.xml. An IOException
     * is only logged, so the caller cannot tell the save failed.
     */
    public static void saveConfig(Context context) {
        Path.getDataDir();
        Serializer s = new Serializer();
        _Config.serialize(s, true);

        try (FileOutputStream outputStream = context.openFileOutput("config.xml", Context.MODE_PRIVATE)) {
            outputStream.write(s.toXML().getBytes());
        } catch (IOException e) {
            AMPLogManager.warn(Global.getStackTraceLog("Guardado del fichero de configuración", e));
            e.printStackTrace();
        }
    }

    ///Cambia la lista de servicios tras la descarga al iniciar la aplicación.
    ///Mantiene el primer servicio (el de recuperación de los demás)
    public static synchronized void changeServices(ArrayList<ServiceInfo> services) {
        // A null list leaves _Services and the saved state unchanged. Otherwise _Services must
        // already exist. Example: [A, B, C] with new [X, Y] becomes [A, X, Y].
        if (services != null) {
            ServiceInfo firstService = null;
            if (_Services.size() > 0) firstService = _Services.get(0);
            _Services.clear();
            if (firstService != null) _Services.add(firstService);
            _Services.addAll(services);

            // The list is persisted through the static _Context, not through a parameter.
            ApplicationStateManager.saveServices(_Context);
        }
    }

    /**
     * Afterwards the list holds exactly one entry, the URL-recovery service for the given url.
     */
    public static void changeServiceUrl(String url) {
        if (_Services == null) {
            _Services = new ArrayList<ServiceInfo>();
        }
        _Services.clear();
        _Services.add(new ServiceInfo(url, "http://amplus.example/URLs", "IwsURL", "wsURLs", ""));
    }

    /**
     * A null or empty client does nothing. The directory deleted is the data dir plus the
     * lowercased client, with no trailing slash.
     */
    public static void deleteClientData(String client) {
        String dataDir = Path.getDataDir();

        if (client != null && client.length() > 0) {
            FilesUtil.deleteDirectory(dataDir.concat(client.toLowerCase()));
        }
    }

    /**
     * With withStatics true, an empty array is passed in place of _StaticEntities to both the
     * sync-date deletion and the entity drop. The final vacuum runs after all deletes so the freed
     * pages are reclaimed.
     */
    public static void cleanDatabase(boolean withStatics) {
        DatabaseManager dbm = Global.getDatabaseManager();

        dbm.deleteLastSynchroDate(withStatics ? new String[0] : Global._StaticEntities);
        dbm.deleteDeviceInfo();
        dbm.deleteMessages();
        dbm.deleteAllUsers();
        dbm.deletePositionInfo();
        dbm.deleteTrackingInfo();
        dbm.deleteVehicles();
        dbm.deleteVehicleStates();
        dbm.deleteResourcesList();
        dbm.deleteAlarmLogs();
        dbm.deleteVehicleAlarms();
        dbm.deleteMessageCategories();
        dbm.deleteTemplates();
        dbm.deleteTasks();
        dbm.deleteAttachments();
        dbm.deleteElements();
        dbm.deleteGroupElements();
        dbm.deleteTemplateTask();
        dbm.dropEntities(withStatics ? new String[0] : Global._StaticEntities);
        dbm.dropCustomTables();
        dbm.executeSelect("vacuum;");
    }

    /**
     * Unlike cleanDatabase, only the entity sync dates and the entity tables are removed.
     */
    public static void cleanEntitiesFromDatabase(boolean withStatics) {
        DatabaseManager dbm = Global.getDatabaseManager();

        dbm.deleteLastSynchroDate(withStatics ? new String[0] : Global._StaticEntities,
                InternalConnector.LastSynchroType.ENTITY);
        dbm.dropEntities(withStatics ? new String[0] : Global._StaticEntities);
    }

    /**
     * The manager is created once. The context, DB_ENCRYPTED and _DeviceId are read only on that
     * first call, so changing them later has no effect. In the encrypted case the device id is the
     * only extra argument; otherwise an empty string is passed before it.
     */
    public static DatabaseManager getDatabaseManager(Context context) {
        if (DBMGR == null) {
            FilesUtil.createDirectory(Path.getDataBaseDir(context), false);
            if (Global.DB_ENCRYPTED)
                DBMGR = new DatabaseManager(Path.getDataBasePath(context), Global._DeviceId);
            else
                DBMGR = new DatabaseManager(Path.getDataBasePath(context), "", Global._DeviceId);
        }
        return DBMGR;
    }

    public static DatabaseManager getDatabaseManager() {
        return getDatabaseManager(_Context);
    }

    /**
     * The manager is reused, but it is given the current _Services on every call, so list changes
     * made by changeServices or changeServiceUrl reach it.
     */
    public static WebServiceManager getWebServiceManager() {
        if (WSMGR == null) {
            WSMGR = new WebServiceManager();
        }
        WSMGR.setServices(_Services);
        return WSMGR;
    }

    /**
     * Without credentials or a client, _Entities keeps its previous value, which may be null.
     */
    public static void loadEntitiesFromDisk() {
        if (_Credentials != null && _Credentials.getClient() != null)
            _Entities = FilesManager.getEntitiesFromDisk(Path.getDataDir() + _Credentials.getClient());
    }

    /**
     * Entities are unique by name: one whose name is already present is ignored, not replaced.
     * _Entities must be non-null.
     */
    public static void setEntity(EntityVersion e) {
        if (_Entities.size() > 0) {
            for (EntityVersion ev : _Entities) {
                if (ev.getName().equals(e.getName()))
                    return; //La entidad ya existe ...
            }
        }
        _Entities.add(e);
    }

    /**
     * The client is taken from _DefaultClient first, then the in-memory credentials, then the
     * credentials stored in the database. Errors from the database lookup are swallowed. Example:
     * client "Demo" gives data dir + "demo/". With no client the bare data dir is returned.
     */
    public static String getClientDir() {
        String client = null;

        if (!TextUtils.isEmpty(_DefaultClient)) {
            client = _DefaultClient;
        } else {
            // Si no tenemos credenciales o el cliente es nulo, intentar cargarlos de base de datos.
            if (Global._Credentials == null || Global._Credentials.getClient() == null) {
                DatabaseManager dbManager = Global.getDatabaseManager();

                Credentials credentiales = null;
                try {
                    credentiales = dbManager.getCredentials();

                    if (credentiales != null && credentiales.getClient() != null) {
                        client = credentiales.getClient();
                    }
                } catch (Exception ignore) {
                }
            } else {
                client = Global._Credentials.getClient();
            }
        }

        if (client != null) {
            return Path.getDataDir() + client.toLowerCase() + "/";
        } else {
            return Path.getDataDir();
        }
    }

    public static void deleteTemporaryDir() {
        FilesUtil.deleteDirectory(Path.getTemporaryDir());
    }

    /**
     * The trace is printed into a StringWriter and returned as text. Neither writer holds external
     * resources, so the close calls only end their use.
     */
    public static String getStackTrace(Exception e) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        String s = writer.toString();
        try {
            writer.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        printWriter.close();

        return s;
    }

    /**
     * The context text comes first on its own line, separated by CRLF, and the full trace follows.
     */
    public static String getStackTraceLog(String constext, Exception e) {
        return constext + "\r\n" + Global.getStackTrace(e);
    }

    public static String getSHA256(String txt) {
        Cryptographer cryptographer = CryptoProviderFactory.getCryptographer(Cryptographer.EncryptType.SHA256);

        return cryptographer.encrypt(txt);
    }

    /**
     * The class name is the package name plus ".MainActivity". Null is returned when no such class
     * exists.
     */
    public static Class getMainActivityClass(Context context) {
        try {
            return Class.forName(context.getPackageName() + ".MainActivity");
        } catch (ClassNotFoundException e) {

        }
        return null;
    }

    /**
     * Flags 0 request only the basic package fields. A missing package is logged and gives null,
     * which the three getters below turn into "" or 0.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            AMPLogManager.warn(e.getLocalizedMessage());
            e.printStackTrace();
        }

        return null;
    }

    public static String getApplicationVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);

        if (packageInfo != null) {
            return packageInfo.versionName;
        }

        return "";
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);

        if (packageInfo != null) {
            return packageInfo.versionCode;
        }

        return 0;
    }

    public static String getPackageName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);

        if (packageInfo != null) {
            return packageInfo.packageName;
        }

        return "";
    }

    /**
     * The in-memory credentials are used only when they carry a login; otherwise the stored
     * credentials are read. The result is null when neither has a login.
     */
    public static UserContract getCurrentUser() {
        // Cargo el usuario.
        DatabaseManager dbManager = getDatabaseManager();
        Credentials credenciales = _Credentials;
        if (credenciales == null || credenciales.getLogin() == null) {
            credenciales = dbManager.getCredentials();
        }

        if (credenciales != null && credenciales.getLogin() != null) {
            return dbManager.getUser(credenciales.getLogin());
        }
        return null;
    }

    /**
     * The app's own process name is compared against each running process.
     */
    public static boolean checkIfProcessIsRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> services = manager.getRunningAppProcesses();

        String packageName = context.getApplicationInfo().processName;


        for (ActivityManager.RunningAppProcessInfo process : services) {
            if (process.processName.equals(packageName))
                return true;
        }
        return false;
    }

    /**
     * The first entry for each name is kept and order is preserved. Example: [a, b, a'] with a'
     * named like a gives [a, b]. A null or empty input gives a new empty list.
     */
    private static ArrayList<UrlConfig> removeDuplicatedUrls(ArrayList<UrlConfig> urls){
        ArrayList<UrlConfig> retUrls = new ArrayList<>();

        if (urls != null && urls.size() > 0){
            List<String> urlNames = new ArrayList<>();
            for (UrlConfig url : urls){
                if (!urlNames.contains(url.getName())){
                    urlNames.add(url.getName());
                    retUrls.add(url);
                }
            }
        }

        return retUrls;
    }

    /**
     * Compares dot-separated numeric versions, padding the shorter one with zeros. For example,
     * "1.2" against "1.2.0" pads to 1.2.0, no part differs, and the result is true. "1.10" against
     * "1.9" returns true. Any part that is not numeric throws NumberFormatException.
     */
    public static boolean isNewerVersionOrEqual(String newVersion, String oldVersion) {
        // Identical strings return true before any parsing, so equal non-numeric versions do not
        // throw.
        if (newVersion.equals(oldVersion))
            return true;

        String[] parts1 = newVersion.split("\\.");
        String[] parts2 = oldVersion.split("\\.");

        int length1 = parts1.length;
        int length2 = parts2.length;

        // Arrays.copyOf pads the shorter array with nulls, which the loop reads as "0".
        if (length1 > length2) {
            parts2 = Arrays.copyOf(parts2, length1);
        } else if (length1 < length2) {
            parts1 = Arrays.copyOf(parts1, length2);
        }

        int len = length1 > length2 ? length1 : length2;

        // Example: "2.0.1" against "2.1" pads the second to [2, 1, null]. Index 0 ties, and at
        // index 1 0 is less than 1, so the result is false.
        for (int i = 0; i < len; i++) {
            String v1 = parts1[i] != null ? parts1[i] : "0";
            String v2 = parts2[i] != null ? parts2[i] : "0";

            int p1 = Integer.parseInt(v1);
            int p2 = Integer.parseInt(v2);

            if (p1 > p2) {
                return true;
            } else if (p1 < p2) {
                return false;
            }
        }

        return true;
    }

    /**
     * The script travels in the "javascript" extra. Only receivers registered with
     * LocalBroadcastManager in this process for the action get it.
     */
    public static void executeJs(Context context, String js) {
        Intent intent = new Intent("com.obrovio.action.EXECUTE_JS");
        intent.putExtra("javascript", js);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The globals are set before the background thread starts, so the thread saves the newly
     * loaded app, entity and entity work. _Profile must be non-null. A failure saving the profile
     * is logged and not rethrown.
     */
    public static void loadApplication(final Context context, ApplicationVersion app) {
        Global._App = app;
        Global._Entity = app.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity();
        Global._EntityWork = app.getSchemaVersion().getDefinitionSchema().getPrincipal();

        // En un segundo plano, grabamos la configuración actual de la aplicación.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApplicationStateManager.saveApp(context);
                ApplicationStateManager.saveEntity(context);
                ApplicationStateManager.saveEntityWork(context);
            }
        }).start();

        // Actualizamos el perfil.
        Global._Profile.setCurrentApp(app.getIdApplication().getString());
        try {
            FilesManager.saveProfile(Global._Profile);
        } catch (IOException e) {
            AMPLogManager.warn(getStackTraceLog("saveProfile", e));
        }
    }

    /**
     * The profile's current app is left unchanged.
     */
    public static void unloadApplication(){
        _App = null;
        _Entity = null;
        _EntityWork = null;
    }

    public static void checkAppUrl(final Context context, String url) {
        String pattern = "file://".concat(Global
                .getClientDir())
                .toLowerCase()
                .concat("(\\d*)/");

        Pattern r = Pattern.compile(pattern);

        Matcher m = r.matcher(url);

        if (m.find() && m.groupCount() == 1) {
            String currentAppId = m.group(1);

            try {
                long appId = Long.parseLong(currentAppId);

                if (Global._App == null || Global._App.getIdApplication().getLong() != appId) {
                    ApplicationVersion app = ApplicationManager.loadAppFromDisk(appId);

                    Global.loadApplication(context, app);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * The stored code defaults to "", so the first run with any device language also counts as a
     * change. The application sync dates are then cleared so they are downloaded again.
     */
    public static void checkLanguage(Context context) {
        String code = Locale.getDefault().getLanguage();
        if (!code.equals(PreferencesManager.getStringPreference(context, "languageCode", ""))) {
            LastSynchroDateManager.deleteLastSynchroDateForApplications();
        }

        PreferencesManager.putStringPreference(context, "languageCode", code);
    }

    /**
     * A configured language of "-1" follows the device language. Anything else, or no config, uses
     * the language LanguageManager holds.
     */
    public static void configureLocale(Context context) {
        if (Global._Config != null && Global._Config.getConfigLanguage().equals("-1")) {
            LanguageManager.setLocale(context, Locale.getDefault().getLanguage());
        } else {
            LanguageManager.setLocale(context, LanguageManager.getLang());
        }
    }

    /**
     * A result of 0 equals PackageManager.PERMISSION_GRANTED and is logged as true. grantResults
     * must be at least as long as permissions.
     */
    public static void logPermission(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            AMPLogManager.info(String.format("Respuesta de permiso - %s - %b", permissions[i], grantResults[i] == 0));
        }
    }

    /**
     * Services are matched by fully qualified class name against every running service the
     * platform reports.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any result other than SUCCESS counts as unavailable, including outcomes that could be
     * resolved by an update.
     */
    public static boolean isGoogleApiAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);

        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Cache for the user configuration; getUserConfiguration fills it from preferences, and
     * removeUserConfiguration clears both.
     */
    private static UserConfigResponse _UserConfig = null;

    /**
     * A null configuration removes the stored one. Both paths still run configureSetDataMode, so
     * the sync mode is recalculated either way.
     */
    public static void saveUserConfiguration(Context context, UserConfigResponse userConfig) {
        if (userConfig == null) {
            removeUserConfiguration(context);
        } else {
            PreferencesManager.putStringPreference(context, "userConfig", JsonHelper.toJson(userConfig));
            _UserConfig = userConfig;
        }

        configureSetDataMode(context, userConfig);
    }

    /**
     * Malformed stored JSON is ignored. When nothing usable is found, a (0, 0, 0) default is
     * cached and returned, so the result is never null. The preference is not read again until the
     * cache is cleared.
     */
    public static UserConfigResponse getUserConfiguration(Context context) {
        if (_UserConfig == null) {
            String configJson = PreferencesManager.getStringPreference(context, "userConfig", null);

            if (configJson != null) {
                try {
                    _UserConfig = JsonHelper.fromJson(configJson, UserConfigResponse.class);
                } catch (JsonSyntaxException ignore) {
                }
            }
        }

        if (_UserConfig == null) {
            _UserConfig = new UserConfigResponse(0, 0, 0);
        }

        return _UserConfig;
    }

    public static void removeUserConfiguration(Context context) {
        PreferencesManager.removePreference(context, "userConfig");

        _UserConfig = null;
    }

    /**
     * SetDataMode 1 turns smart synchro off and 2 turns it on, and either is saved to config.xml.
     * Any other value, or a null config, keeps the flag from application settings. If those have
     * smart sync off, the flag is copied from the bundled config.xml instead. _Config must be
     * non-null.
     */
    private static void configureSetDataMode(Context context, UserConfigResponse userConfig) {
        boolean loadFromApplicationSettings = true;

        if (userConfig != null) {
            if (userConfig.getSetDataMode() == 1 || userConfig.getSetDataMode() == 2) {
                Global._Config.setSmartSynchro(userConfig.getSetDataMode() == 2);
                Global.saveConfig(context);

                loadFromApplicationSettings = false;
            }

            AMPLogManager.info("Configuración de usuario - SetDataMode: " + userConfig.getSetDataMode());
        } else {
            AMPLogManager.info("Configuración de usuario - Sin configuración");
        }

        if (loadFromApplicationSettings && !AppSettingsManager.getInstance(context).getSettings().isSmartSync()) {
            // Si no hemos configurado nada, dejamos el "smartsync" a lo que indique el config.xml.
            try {
                InputStream is = context.getResources().getAssets().open("config.xml");
                Configuration config = new Configuration();
                config.loadData(is);
                Global._Config.setSmartSynchro(config.isSmartSynchro());
                Global.saveConfig(context);
                AMPLogManager.info("Configuración de usuario - SetDataMode por defecto: " + config.isSmartSynchro());
            } catch (IOException e) {
                AMPLogManager.info(Global.getStackTraceLog("saveUserConfiguration", e));
            }
        }
    }

    public static int BatteryLevel = 0;
    public static boolean isActivityPaused() {
        return mActivityPaused;
    }
    public static void setActivityPaused(boolean isActivityPaused) {
        mActivityPaused = isActivityPaused;
    }
    /**
     * Starts true, so the activity counts as paused until setActivityPaused(false) is called.
     */
    private static boolean mActivityPaused = true;

    public static String APP_CODE = "com.obrovio";
    public static String BACKOFFICE_VERSION = "1.0";
    public static final int NOTIFICATION_SERVICE_TYPE = 2;

    public static boolean FIRST_RUN = false;
    public static boolean UPDATED = false;
    public static boolean UPGRADE_SQLITE = false;
    public static int MAX_SCAN_IMAGE_SIZE = 0;
    public static String USER_AGENT = "";
    /**
     * Read only when the database manager is first created.
     */
    public static boolean DB_ENCRYPTED = true;
    public static String IMEI = "";
    public static boolean PUSH_NOTIFICATION_ENABLED = true;
    public static int ORIENTATION = 2;

    /**
     * Each element is stored into an array of the given runtime type. An element of another type
     * throws ArrayStoreException on that store, not later at the caller.
     */
    public static <T> T[] convertParcelableArray(Parcelable[] array, Class<T> type) {
        T[] result = (T[]) Array.newInstance(type, array.length);
        for (int i = 0; i < array.length; i++) {
            result[i] = ((T) array[i]);
        }
        return result;
    }

}
