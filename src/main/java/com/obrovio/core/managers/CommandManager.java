/*
 * Routes push commands to handlers chosen by their code string. dispatchCommand first separates
 * the two internal diagnostic codes. Those only upload a log file or a database query result, then
 * return. For every other code it may show a notice built from the alert and body extras, runs the
 * code's own action, and then passes the whole command to the web layer as a JavaScript event.
 * When no application is loaded, it stores the command in preferences instead. Entity downloads
 * and inbox refreshes run on their own threads, so dispatch returns before they finish.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.applications.DefinitionSchema;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class CommandManager {

    /**
     * Holds the code strings that dispatchCommand and checkIsInternal compare, with equals,
     * against Command.code.
     */
    public static class CommandCodes {
        public static String SIMPLE_PUSH = "0";
        public static String ENTITY_SYNC = "1";
        public static String INBOX_UPDATE = "2";

        /**
         * Codes 100 and 101 are the internal ones: they never raise a notice and never reach the
         * JavaScript event.
         */
        public static String LOG_REQUEST = "100";
        public static String DATABASE_QUERY = "101";
        public static String DELETE = "DEL";
    }

    /**
     * Holds a code, positional parameters and optional string extras. sendJsPushEvent serializes
     * the whole object with JsonHelper, so these fields decide the JSON the web layer receives.
     */
    public class Command {
        String code;
        String[] parameters;
        HashMap<String, String> extras;

        /**
         * The code starts as an empty string so that getCode().equals does not throw. Parameters
         * and extras stay null.
         */
        public Command() {
            this.code = "";
        }

        public Command(String code, String[] parameters) {
            this.code = code;
            this.parameters = parameters;
        }

        public Command(String code, String[] parameters, HashMap<String, String> extras) {
            this.code = code;
            this.parameters = parameters;
            this.extras = extras;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String[] getParameters() {
            return parameters;
        }

        public void setParameters(String[] parameters) {
            this.parameters = parameters;
        }

        public HashMap<String, String> getExtras() {
            return extras;
        }

        public void setExtras(HashMap<String, String> extras) {
            this.extras = extras;
        }
    }

    public static void dispatchCommand(Context context, Command command) {

        try {
            // Internal commands return early and skip both the extras notice and the JavaScript
            // event.
            if (checkIsInternal(command)) {
                if (command.getCode().equals(CommandCodes.LOG_REQUEST)) {
                    sendLogFiles(context, command.getParameters());
                } else if (command.getCode().equals(CommandCodes.DATABASE_QUERY)) {
                    sendDatabaseLog(context, command.getParameters());
                }
                return;
            }
            // This notice depends only on the extras, not on the code. A SIMPLE_PUSH that also
            // carries alert and body therefore shows two notices.
            showNoticeNotificationIfNecessary(context, command);
            // A code that matches none of these branches runs no action but is still forwarded by
            // sendJsPushEvent.
            if (command.getCode().equals(CommandCodes.SIMPLE_PUSH)) showNoticeNotification(context, command.getParameters());
            else if (command.getCode().equals(CommandCodes.ENTITY_SYNC)) entitySync(command.getParameters());
            else if (command.getCode().equals(CommandCodes.INBOX_UPDATE)) showMessagingNotification(context, command.getParameters());
            else if (command.getCode().equals(CommandCodes.DELETE)) deleteEntityData(context, command.getParameters());
            sendJsPushEvent(context, command);
        } catch (Exception ex) {
            // If any earlier step throws, including parsing the entity id in entitySync, the
            // JavaScript event is skipped and only this log line remains.
            AMPLogManager.error(String.format("Comando %s - Error: %s", command.getCode(), ex.getMessage()));
        }
    }

    /**
     * parameters[0] is parsed as an entity version id. A non-numeric value throws to
     * dispatchCommand, and an id with no matching entity does nothing.
     */
    private static void entitySync(final String[] parameters) {

        if (parameters.length > 0) {
            final EntityVersion entity = getEntity(Integer.parseInt(parameters[0]));
            if (entity != null) {
                // The download runs on a new thread, so its errors are logged here and never reach
                // dispatchCommand.
                Thread threadDownload = new Thread(new Runnable() {
                    public void run() {
                        DatabaseManager databaseManager = Global.getDatabaseManager();
                        String appId = String.valueOf(Global._App.getIdApplication().getValue());
                        // A null date means this entity has no recorded sync, so no date filter is
                        // added and the whole entity is requested.
                        String lastDate = LastSynchroDateManager.getLastSynchroDateForEntity(appId, entity.getName());
                        FilterGroup searcher = new FilterGroup();
                        if (lastDate != null) {
                            Filter filterFechaHorar = new Filter("FechaHora", lastDate, "Mayor");
                            searcher.getFilters().add(filterFechaHorar);
                        }
                        // Filtro para que no se obtengan registros borrados
                        Filter filterTipoOperacion = new Filter("TipoOperacion", "D", "Distinto");
                        searcher.getFilters().add(filterTipoOperacion);
                        try {
                            // The returned count is the number of records read, and it is only
                            // logged.
                            int result = EntityManager.saveEntityData(appId, entity, searcher);
                            AMPLogManager.info("Comando 1 - Descarga de la entidad " + entity.getName() + ". Registros leídos: " + result);
                            // The sync date moves forward only after saveEntityData returns, and
                            // only when the entity carries a FechaHora. If the save fails, the
                            // next command starts again from the old date.
                            if (entity.getFechaHora() != null)
                                LastSynchroDateManager.saveLastSynchroDateForEntity(appId, entity.getName(), entity.getFechaHora());
                        } catch (Exception ex) {
                            AMPLogManager.error(Global.getStackTraceLog("Comando 1 - Descarga de la entidad " + entity.getName(), ex));
                        }
                    }
                });
                threadDownload.start();
            }
        }
    }

    /**
     * Searches the masters first, then the principal entity, then the principal's child tree, and
     * returns the first match. It returns null when the application, schema or definition is
     * missing.
     */
    private static EntityVersion getEntity(int id) {
        EntityVersion entity = null;
        if (Global._App != null) {
            if (Global._App.getSchemaVersion() != null && Global._App.getSchemaVersion().getDefinitionSchema() != null) {
                if (Global._App.getSchemaVersion() != null && Global._App.getSchemaVersion().getDefinitionSchema() != null) {
                    DefinitionSchema definitionSchema = Global._App.getSchemaVersion().getDefinitionSchema();
                    if (definitionSchema.getMasters() != null) {
                        for (EntityVersion master : definitionSchema.getMasters()) {
                            if (master.getIdEntityVersion().getValue().equals(id)) {
                                return master;
                            }
                        }
                    }
                    if (definitionSchema.getPrincipal() != null) {
                        if (definitionSchema.getPrincipal().getEntity().getIdEntityVersion().getValue().equals(id)) return definitionSchema.getPrincipal().getEntity();
                        // The result of the child search may be null, and then it is returned as
                        // is.
                        if (definitionSchema.getPrincipal().getChildrens() != null) entity = getEntityFromChildrens(id, definitionSchema.getPrincipal().getChildrens());
                    }
                }
            }
        }
        return entity;
    }

    /**
     * Searches depth-first: each node is checked before its own subtree, and the first match in
     * that order wins.
     */
    private static EntityVersion getEntityFromChildrens(int id, ArrayList<EntityWork> childrens) {
        EntityVersion entity;
        for (EntityWork children : childrens) {
            if (children.getEntity().getIdEntityVersion().getValue().equals(id)) return children.getEntity();
            entity = getEntityFromChildrens(id, children.getChildrens());
            if (entity != null) return entity;
        }
        return null;
    }

    private static void showNoticeNotification(Context context, String[] parameters) {
        if (parameters != null && parameters.length > 0) {
            // The title is the localized "NOTICE" text, and parameters[0] is the body.
            StatusBarNotificationManager.showNoticeNotification(context, LanguageManager.getText("NOTICE"), parameters[0]);
        }
    }

    private static void showMessagingNotification(final Context context, String[] parameters) {
        if (parameters != null && parameters.length > 0) {
            // Determino si actualizo la mensajería en segundo plano o muestro aviso para la app en primer plano
            boolean actualizarEnSegundoPlano = Global.checkIfProcessIsRunning(context) && Global._Token != null && Global._Token.getToken() != null && !Global._Token.getToken().equals("");
            // Muestro la notificación
            if (actualizarEnSegundoPlano) StatusBarNotificationManager.showNotificationOpenMessaging(context, parameters[0]);
            else StatusBarNotificationManager.showNotificationOpenMain(context, parameters[0]);
            // Actualizo la mensajería en segundo plano
            if (actualizarEnSegundoPlano) {
                // The download runs off the calling thread. Its failures are logged with the
                // message only, not the stack trace.
                Thread threadRefresh = new Thread(() -> {
                    try {
                        MessagingManager.downloadAndInsertNewerInboxMessages();
                    } catch (Exception ex) {
                        AMPLogManager.error("showMessagingNotification - " + ex.getMessage());
                    }
                });
                threadRefresh.start();
            }
        } else {
            // A null parameter array is reported as length "0".
            AMPLogManager.warn("Comando de mensajería - Parámetros insuficientes: " + (parameters != null ? String.valueOf(parameters.length) : "0"));
        }
    }

    private static void sendLogFiles(Context context, String[] parameters) {

        // parameters[0] must equal a log file name exactly; no partial match is tried.
        if (parameters.length >0) {
            String fileName = parameters[0];
            File[] logFilesFromNewerToOlder = AMPLogManager.getLogFilesFromNewerToOlder();
            // When there are no log files at all, nothing is sent and nothing is logged.
            if (logFilesFromNewerToOlder != null && logFilesFromNewerToOlder.length >0) {
                File logFile = null;
                for (File file : logFilesFromNewerToOlder) {
                    // The list runs from newest to oldest, so with duplicate names the newest file
                    // wins.
                    if (file.getName().equals(fileName)) {
                        logFile = file;
                        break;
                    }
                }
                if (logFile != null) {
                    try {
                        File[] files = {logFile};
                        AMPLogManager.sendLogFiles(context, files);
                    } catch (Exception ex) {
                        AMPLogManager.error(Global.getStackTraceLog("Envío de informe", ex));
                    }
                } else {
                    AMPLogManager.warn("Gestor de comandos push - Envío de informe, no existe el fichero: " + fileName);
                }
            }
        } else {
            AMPLogManager.warn("Gestor de comandos push - Envío de informe, no hay parámetros");
        }
    }

    // Un solo punto de partida, para devolver el mensaje de error en caso de que falle la ejecución
    private static void sendDatabaseLog(Context context, String[] parameters) {

        // Only parameters[0] is used as the query, and any further parameters are ignored.
        if (parameters.length >0) {
            try {
                // If the overload below throws, its message is written to a private text file and
                // uploaded, so the failure text goes back through the same channel as a result
                // would.
                sendDatabaseLog(context, parameters[0]);
            } catch (Exception ex) {
                try {
                    // The name comes from the current time in milliseconds, so repeated failures
                    // do not overwrite each other's file.
                    String fileName = "temp_" + System.currentTimeMillis() + ".txt";
                    FileOutputStream fosDestination = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    OutputStreamWriter oswDestination = new OutputStreamWriter(fosDestination);
                    BufferedWriter bwDestination = new BufferedWriter(oswDestination);
                    bwDestination.write(ex.getMessage());
                    bwDestination.flush();
                    bwDestination.close();
                    fosDestination.flush();
                    fosDestination.close();
                    // getFileStreamPath resolves the same private file that openFileOutput just
                    // wrote.
                    File file = context.getFileStreamPath(fileName);
                    try {
                        File[] files = {file};
                        AMPLogManager.sendLogFiles(context, files);
                    } catch (Exception ex2) {
                        AMPLogManager.error(Global.getStackTraceLog("Gestor de comandos push - Envío de informe de base de datos", ex2));
                    }
                    finally {
                        // The file is deleted in finally, so it is removed whether or not the
                        // upload succeeds.
                        file.delete();
                    }
                } catch (IOException ex2) {
                    AMPLogManager.error(Global.getStackTraceLog("Gestor de comandos push - Envío de informe de base de datos", ex2));
                }
            }
        } else {
            AMPLogManager.warn("Gestor de comandos push - Envío de informe de base de datos, no hay parámetros");
        }
    }

    private static void sendDatabaseLog(Context context, String query) throws Exception {

        boolean encrypted = true;
        // A leading "!" only changes which database file is opened. For example, "!select * from
        // T" opens the path from getDatabasePath and runs "select * from T".
        if (query.startsWith("!")) {
            encrypted = false;
            query = query.substring(1);
        }

        String databasePath = "";
        if (encrypted) databasePath = Path.getDataBasePath(context);
        else databasePath = context.getDatabasePath("OBROVIO").getAbsolutePath();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
        // The key is applied whenever DB_ENCRYPTED is set, whatever the "!" prefix. It must be set
        // right after opening, before any statement reads the database.
        if (Global.DB_ENCRYPTED) db.execSQL(String.format("PRAGMA key = '%s'", Global._DeviceId));

        // The check ignores case but not leading spaces, so " select" falls into the execute
        // branch below.
        if (query.toLowerCase().startsWith("select")) {
            try {
                // Se crea la tabla temporal
                db.execSQL("DROP TABLE IF EXISTS TMP_RESULT_TABLE");
                // The query result is stored as a table inside the source database. That database
                // is closed before the copy step reopens it by attaching it.
                db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s AS %s", "TMP_RESULT_TABLE", query));
            } catch (Exception ex) {
                throw ex;
            } finally {
                db.close();
            }
            // Se copia la tabla temporal en una nueva base de datos sin cifrar
            String fileName = "temp_" + System.currentTimeMillis() + ".sqlite";
            // The copy goes into a new file in the database directory, named after the current
            // time in milliseconds.
            File file = new File(Path.getDataBaseDir(context), fileName);
            if (file.exists()) file.delete();
            SQLiteDatabase dbTemp = SQLiteDatabase.openOrCreateDatabase(file, null);
            try {
                // Attaches the source under the alias db with the same key, or with an empty key
                // when encryption is off.
                dbTemp.execSQL(String.format("ATTACH DATABASE '%s' as db KEY '%s'", databasePath, Global.DB_ENCRYPTED ? Global._DeviceId : ""));
                // RESULT_TABLE lives in the new file, which is opened with no key. The uploaded
                // file therefore holds only the query result.
                dbTemp.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s AS SELECT * FROM db.%s", "RESULT_TABLE", "TMP_RESULT_TABLE"));
                // Drops the staging table from the source so it does not stay behind after the
                // upload.
                dbTemp.execSQL("DROP TABLE IF EXISTS db.TMP_RESULT_TABLE");
                File[] files = {file};
                AMPLogManager.sendLogFiles(context, files);
                file.delete();
            } finally {
                // Closing and deleting in finally removes the temporary file even if attaching,
                // copying or uploading throws.
                dbTemp.close();
                file.delete();
            }
        } else {
            try {
                // Statements other than select run directly against the database. Only the
                // statement text itself is sent back, as a text file.
                db.execSQL(query);
                // Se envía la sentencia ejecutada como fichero de texto adjunto
                File file = File.createTempFile("temp_", ".txt", context.getCacheDir());
                FilesUtil.saveTextFile(file, query);
                File[] files = {file};
                AMPLogManager.sendLogFiles(context, files);
                file.delete();
            } finally {
                // The database is closed even if execSQL throws. The exception then goes to the
                // caller, which uploads its message.
                db.close();
            }
        }
    }

    private static void deleteEntityData(Context context, String[] parameters) {

        // parameters[0] is the entity name and every later parameter is a primary key value, so at
        // least one key is required.
        if (parameters != null && parameters.length > 1) {
            String entityName = parameters[0];
            String pk = getInPkValues(parameters);
            AMPLogManager.info(String.format("Comando DEL - Entidad: %s PKs: %s", entityName, pk));
            DatabaseManager db = Global.getDatabaseManager(context);
            // The filter matches the literal column [$PK] against the quoted list. The number of
            // deleted rows is only logged.
            int deleteCount = db.delete(entityName, String.format("[$PK] IN (%s)", pk));
            AMPLogManager.info(String.format("Comando DEL - Borrados %d registros", deleteCount));
        } else {
            AMPLogManager.error("Comando DEL - Parámetros insuficientes");
        }
    }

    /**
     * Builds a SQL IN list from parameters[1] onward. For example, ["E","a","o'b"] gives
     * "'a','o''b'".
     */
    private static String getInPkValues(String[] parameters) {

        StringBuilder sb = new StringBuilder();
        String value;
        for (int i = 1; i < parameters.length; i++) {
            // Each single quote is doubled so that it stays inside its quoted literal.
            value = parameters[i].replace("'", "''");
            // The first value sits at index 1, so commas go only between values.
            if (i > 1) sb.append(",");
            sb.append("'" + value + "'");
        }
        return sb.toString();
    }

    private static void showNoticeNotificationIfNecessary(Context context, Command command) {

        // Both keys must be present and both values non-empty; otherwise no notice is shown.
        if (command.getExtras() != null && command.getExtras().containsKey("alert") && command.getExtras().containsKey("body")) {
            String alert = command.getExtras().get("alert");
            String body = command.getExtras().get("body");
            if (!TextUtils.isEmpty(alert) && !TextUtils.isEmpty(body)) StatusBarNotificationManager.showNoticeNotification(context, alert, body);
        }
    }

    private static boolean checkIsInternal(Command command) {
        // Sólo indicar los comandos que están "hard-codeados"
        return (command.getCode().equals(CommandCodes.LOG_REQUEST) || command.getCode().equals(CommandCodes.DATABASE_QUERY));
    }

    private static void sendJsPushEvent(Context context, Command command) {

        // The command is serialized before the branch, so the same JSON is either fired now or
        // stored for later.
        String json = JsonHelper.toJson(command);
        if (Global._App != null) {
            // Fires the document event pushReceived, whose payload object holds the command JSON
            // under the key command.
            String js = "cordova.fireDocumentEvent('pushReceived', {command:" + json + "})";
            Global.executeJs(context, js);
        } else {
            // Se guarda el comando en las preferencias
            saveJsPushCommand(context, json);
        }
    }

    /**
     * synchronized makes concurrent callers take turns through this read, add and write sequence,
     * so one save cannot overwrite another's entry. Because a set is used, identical command JSON
     * is stored once.
     */
    synchronized private static void saveJsPushCommand(Context context, String text) {

        Set<String> jsPushCommands = PreferencesManager.getStringSetPreference(context, "pushCommands", null);
        // A missing preference starts a new set, so the first stored command creates it.
        if (jsPushCommands == null) jsPushCommands = new HashSet<>();
        jsPushCommands.add(text);
        PreferencesManager.putStringSetPreference(context, "pushCommands", jsPushCommands);
    }
}
