/*
 * Writes application log messages to one file per day under Path.getLogDir, keeps only the newest
 * seven log files, and uploads chosen log files to the server as rows of the _DEVICE_LOG_FILES
 * entity. Each logging call starts its own thread. That thread first runs the synchronized
 * checkFile to point AMPLogger at today's file, then writes through AMPLogger. sendLogFiles logs
 * in with fixed log credentials and fetches the entity definition. It then stages one row per file
 * in the local database through DatabaseManager and hands the entity to SynchroThread for sending.
 * getLogFilesFromNewerToOlder and getLogFileNames list the existing files.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.threads.SynchroThread;
import com.obrovio.core.util.AMPLogger;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.entities.Clause;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.GroupedFilter;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.utils.DateTime;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AMPLogManager {

    static final String TAG = "AMPLogManager";
    /**
     * Rotation limit: deleteLogsIfNecessary trims the .log files down to this many whenever the
     * active file changes.
     */
    final static int MAX_FILES_NUMBER = 7;
    final static String LOGS_ENTITY_NAME = "_DEVICE_LOG_FILES";
    final static String LOG_FILE_EXTENSION = ".log";
    /**
     * Full path of the file checkFile last switched to. It is empty until the first log call, so
     * that call always runs the rotation check.
     */
    static String m_CurrentPath = "";

    /**
     * Returns after starting a writer thread and pausing the caller for 1 ms. The message is
     * written on that thread after checkFile, not on the caller's thread. The other level methods
     * below follow the same pattern.
     */
    public static void debug(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkFile();
                AMPLogger.debug(msg);
            }
        }).start();
        sleep(1L);
    }

    public static void info(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkFile();
                AMPLogger.info(msg);
            }
        }).start();
        sleep(1L);
    }

    public static void warn(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkFile();
                AMPLogger.warn(msg);
            }
        }).start();
        sleep(1L);
    }

    public static void error(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkFile();
                AMPLogger.error(msg);
            }
        }).start();
        sleep(1L);
    }

    public static void fatal(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkFile();
                AMPLogger.fatal(msg);
            }
        }).start();
        sleep(1L);
    }

    public static void trace(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkFile();
                AMPLogger.trace(msg);
            }
        }).start();
        sleep(1L);
    }

    /**
     * Synchronized, so concurrent writer threads run the logger re-initialisation and the
     * m_CurrentPath bookkeeping one at a time.
     */
    private static synchronized void checkFile() {

        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd_MM_yyyy", Locale.ENGLISH);
        Date today = DateTime.getCurrentDate();

        // Names the file after the current day as day_month_year plus .log, so all messages from
        // one date share a file.
        String fileName = dateFormatter.format(today) + LOG_FILE_EXTENSION;
        String fullPath = Path.getLogDir() + fileName;

        // Creates the log directory if needed and re-initialises AMPLogger on the day's path on
        // every call. If the directory cannot be created, the logger is not re-initialised and
        // only Android's log receives the error.
        if (FilesUtil.createDirectory(Path.getLogDir(), false)) {
            AMPLogger.init(fullPath, true);
        } else {
            Log.e(TAG, "No se pudo crear el directorio: " + Path.getLogDir());
        }

        // Only a change of path triggers the cleanup. That happens on the first call and after the
        // date rolls over, so rotation runs once per new file rather than once per message.
        if (!fullPath.equals(m_CurrentPath)) {
            deleteLogsIfNecessary();
            m_CurrentPath = fullPath;
        }
    }

    private static void deleteLogsIfNecessary() {
        File files[] = getLogFiles();
        // Trimming starts only above the limit, so with exactly seven files nothing is deleted.
        if (files != null && files.length > MAX_FILES_NUMBER) {
            deleteOldFiles(files, MAX_FILES_NUMBER);
        }
    }

    private static void deleteOldFiles(File files[], int maxFiles) {
        if (files != null && files.length > 0) {
            List<File> listOfFiles = new ArrayList<>(Arrays.asList(files));

            // Sorts oldest first by last-modified time, so the front of the list holds the files
            // to drop.
            Collections.sort(listOfFiles, new Comparator<File>() {
                @Override
                public int compare(File file, File file2) {
                    if (file.lastModified() > file2.lastModified())
                        return 1;
                    else if (file.lastModified() < file2.lastModified())
                        return -1;
                    else
                        return 0;
                }
            });

            // Example: nine files and a limit of seven give extra = 2, so the two oldest are
            // deleted. The result of delete is not checked, so a file that cannot be removed
            // stays.
            int extra = listOfFiles.size() - maxFiles;
            for (int i = 0; i < extra; i++) {
                File fileToDelete = listOfFiles.get(i);
                fileToDelete.delete();
            }
        }
    }

    private static File[] getLogFiles() {
        File logDir = new File(Path.getLogDir());
        // Returns null when the directory does not exist yet. listFiles can also return null on an
        // I/O error, and callers handle that together with the empty case.
        if (logDir.exists()) {
            File files[] = logDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(LOG_FILE_EXTENSION);
                }
            });
            return files;
        } else {
            return null;
        }
    }

    /**
     * Fixed credentials used both for the upload login and for the SynchroThread send.
     */
    public static Credentials getLogCredentials() {
        return new Credentials("logger", "LOG_PASSWORD_PLACEHOLDER", "log");
    }

    public static File[] getLogFilesFromNewerToOlder() {
        File[] files = getLogFiles();

        if (files != null && files.length > 0) {
            List<File> listOfFiles = new ArrayList<>(Arrays.asList(files));
            Collections.sort(listOfFiles, new Comparator<File>() {
                @Override
                public int compare(File file, File file2) {
                    if (file.lastModified() > file2.lastModified())
                        return -1;
                    else if (file.lastModified() < file2.lastModified())
                        return 1;
                    else
                        return 0;
                }
            });
            // The sorted list has the same size as the array, so toArray writes back into files.
            // The array then holds the newest file first.
            listOfFiles.toArray(files);
        } else {
            // An empty listing is reported as null, the same as a missing directory.
            files = null;
        }

        return files;
    }

    public static String[] getLogFileNames() {
        File[] logFiles = getLogFilesFromNewerToOlder();

        // Stays null when there are no log files, so callers get null rather than an empty array.
        String[] fileNames = null;
        if (logFiles != null && logFiles.length > 0) {
            fileNames = new String[logFiles.length];
            for (int i = 0; i < logFiles.length; i++) {
                fileNames[i] = logFiles[i].getName();
            }
        }

        return fileNames;
    }

    public static void sendLogFiles(Context context, File[] files) throws Exception {
        sendLogFiles(context, files, false);
    }

    /**
     * Does nothing when files is null or empty. Each failing step logs the stack trace and
     * rethrows the original exception. A null entity from the service ends the method without
     * sending anything.
     */
    public static void sendLogFiles(Context context, File[] files, boolean fullSync) throws Exception {
        if (files != null && files.length > 0) {
            EntityVersion entityVersion = null;
            SecurityToken securityToken = null;
            AMPLogManager.info("Envío de logs: Inicio");

            WebServiceManager webServiceManager = Global.getWebServiceManager();

            try {
                // Logs in as the log user, not the signed-in user, before fetching the entity
                // definition that both the local table and the sync are built from.
                securityToken = ServiceManager.doLogin(getLogCredentials());

                entityVersion = webServiceManager.getEntity(securityToken, LOGS_ENTITY_NAME).getEntity();
            } catch (Exception ex) {
                AMPLogManager.error(Global.getStackTraceLog("Envío de logs: No se ha podido obtener la entidad " + LOGS_ENTITY_NAME, ex));
                throw ex;
            }

            if (entityVersion != null) {
                AMPLogManager.info("Envío de logs: Entidad encontrada");
                DatabaseManager dbm = Global.getDatabaseManager();
                // Creates the local table for the entity and empties it, so the table holds only
                // what this call adds.
                dbm.createEntity(entityVersion);
                dbm.delete(LOGS_ENTITY_NAME, "");

                AMPLogManager.info("Envío de logs: Nº de ficheros de log: " + files.length);

                // Builds a comma-separated list of deviceId|fileName keys. For example, files
                // a.log and b.log give "ID|a.log,ID|b.log", which matches the $PK value set on
                // each row below.
                StringBuilder logsPk = new StringBuilder();
                String deviceId = DeviceUtil.getDeviceID(context);
                for (int i = 0; i < files.length; i++) {
                    if (i > 0) {
                        logsPk.append(",");
                    }

                    logsPk.append(deviceId);
                    logsPk.append("|");
                    logsPk.append(files[i].getName());
                }

                //Primero obtenemos mediante un get las entidades que hubiera subidas para no duplicar los logs
                GroupedFilter filter = new GroupedFilter();
                filter.setClauses(new ArrayList<Clause>());
                filter.getClauses().add(new Clause("TipoOperacion", Clause.ClausureOperators.NotEqual, "D"));
                filter.getClauses().add(new Clause("PK", Clause.ClausureOperators.In, logsPk.toString()));

                try {
                    // Fetches at most 100 rows, from offset 0, whose PK is in that list and whose
                    // operation is not "D", and stores them locally through insertEntity.
                    webServiceManager.getDataEntityWithGroupedFilter(securityToken, entityVersion, filter, 0, 100);
                    dbm.insertEntity(entityVersion);
                    AMPLogManager.info("Envío de logs: Registros devueltos: " + String.valueOf(entityVersion.getRowsCount()));
                } catch (Exception ex) {
                    AMPLogManager.error(Global.getStackTraceLog("Envío de logs: no se han podido obtener los datos de la entidad", ex));
                    throw ex;
                }

                //Generamos la entidad con los ficheros logs a sincronizar
                Entity entity = new Entity(LOGS_ENTITY_NAME, new ArrayList<EntityRow>());
                // Reuses entityVersion with a fresh, empty entity and row-state list, so the rows
                // built below replace the data just downloaded into this object.
                entityVersion.setXmlDataSerialized(new DataSerialized(entity));
                entityVersion.setXmlRowState(new ArrayList<String>());

                Credentials credentials = dbm.getCredentials();
                // Missing credentials or fields become empty strings, so the CLIENT and USER
                // columns are never null.
                String clientName = credentials == null || credentials.getClient() == null ? "" : credentials.getClient();
                String loginName = credentials == null || credentials.getLogin() == null ? "" : credentials.getLogin();

                String description = getLogDescription(context);
                // Adds one row per file and inserts it locally with the INSERT action. It then
                // clears the entity's rows, so each insert carries only the current file's row.
                for (File logFile : files) {
                    String modifiedDate = DateTime.getAMPlusDateTime(new Date(logFile.lastModified()));
                    EntityRow row = new EntityRow(LOGS_ENTITY_NAME);
                    row.addColumn("IMEI", deviceId);
                    row.addColumn("CLIENT", clientName);
                    row.addColumn("USER", loginName);
                    row.addColumn("CREATE_DATE", "");
                    row.addColumn("MODIFIED_DATE", modifiedDate);
                    row.addColumn("DESCRIPTION", description);
                    row.addColumn("NAME", logFile.getName());
                    row.addColumn("FILE", logFile.getPath());
                    row.addColumn("$PK", deviceId + "|" + logFile.getName());

                    entity.addRow(row);
                    entityVersion.getXmlRowState().add("Added");
                    dbm.insertEntity(entityVersion, EntitiesConnector.ActionOperation.INSERT, true);

                    entity.getRows().clear();
                }

                // Marks the entity's staged rows as pending sending before the sync.
                dbm.setRowsToSend(LOGS_ENTITY_NAME, null, false);
                entityVersion.setXmlDataSerialized(new DataSerialized());

                try {
                    SynchroThread sync = new SynchroThread(context);
                    // Passes the negation of fullSync. The two-argument overload uses fullSync
                    // false, so it sends with true here.
                    sync.syncSend(AMPLogManager.getLogCredentials(), entityVersion, !fullSync);
                } catch (Exception ex) {
                    AMPLogManager.error(Global.getStackTraceLog("Envío de logs: no se han podido enviar los logs",ex));
                    throw ex;
                } finally {
                    // Runs whether or not the send succeeds, so the local log table is emptied
                    // after every attempt.
                    dbm.delete(LOGS_ENTITY_NAME, "");
                }

                AMPLogManager.info("Envío de logs: Fin");
            }
        }
    }

    private static String getLogDescription(Context context) {
        String appPackage = Global.getPackageName(context);
        String appVersion = Global.getApplicationVersionName(context);
        Integer appVersionCode = Global.getAppVersionCode(context);
        String timezoneInfo = getTimeZoneInfo();
        String configInfo = getConfigInfo(context);

        // Twelve semicolon-separated fields: platform, OS release and codename, brand,
        // manufacturer, model, package, app version name and code, user agent, time-zone info and
        // config info. Any null value prints as "null".
        return String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s",
                "Android", //Plataforma
                Build.VERSION.RELEASE, //Versión SO
                Build.VERSION.CODENAME, //Nombre código SO
                Build.BRAND, //Marca
                Build.MANUFACTURER, //Fabricante
                Build.MODEL, //Modelo
                appPackage, //Nombre paquete
                appVersion, //Versión aplicación
                appVersionCode, //Cód. versión aplicación
                Global.USER_AGENT, //User Agent
                timezoneInfo, //Info. zona horaria
                configInfo); //Info. adicional de la configuración
    }

    private static String getTimeZoneInfo() {
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // Converts the raw offset from milliseconds to hours: 3600000 gives 1.00 and -18000000
        // gives -5.00. getRawOffset leaves out daylight saving, and %.2f follows the default
        // locale, so the decimal separator may be a comma.
        float rawOffset = (float) tz.getRawOffset() / 3600000;
        String timezoneName = String.format(Locale.getDefault(), "%s|%s|%.2f", tz.getDisplayName(), tz.getID(), rawOffset);

        return timezoneName;
    }

    private static String getConfigInfo(Context context) {
        // Appends without separators, for example "Opt d: trueOpt s: falseDir: false". The two
        // option parts appear only when Global._Config is set.
        StringBuilder info = new StringBuilder();

        // Información de las configuraciones de aplicación.
        if (Global._Config != null) {
            info.append("Opt d: ");
            info.append(Global._Config.isSmartDownload());
            info.append("Opt s: ");
            info.append(Global._Config.isSmartSynchro());
        }

        boolean workingOffline = PreferencesManager.getBooleanPreference(context, "loginOffline", false);
        info.append("Dir: ");
        info.append(workingOffline);

        return info.toString();
    }

    /**
     * Catches interruption and prints its stack trace, so callers never receive
     * InterruptedException.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
