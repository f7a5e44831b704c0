/*
 * Stand-in for the data-receiving side of the app's server (synchronization: what SynchroThread and
 * PackageSenderManager send). SOAP (wsEntities): SetDataEntityLang, SetDataEntityLangOp, SaveEntityData.
 * REST (apiRest), smart sync's package upload:
 * POST v1/entities/datafile (one part per request, FileName "<clientId>#<login>#<uuid>.part#<n>.<total>"),
 * GET v1/entities/datafile/{id}/status and GET v1/entities/datafile/{id}/result (routes added for each
 * package once all its parts are in; before that, and for an unknown id, the answer is 404).
 *
 * Every row received is stored in the RowStore, per client and entity, where the download's operations
 * read it: new rows get their empty numeric PK fields numbered and a $PK (the PK values joined by "|");
 * a row whose $PK or PK values are known updates the stored one. The answer is
 * the stored row (blob contents left out). An operation id already applied answers fault 70501 with the
 * first answer's EntityData as its message. A package is unzipped once all its parts are in: the
 * PkgSendEntityData JSON (aliases -> field names) and the blob files it names; a row lacking a field the
 * seed schema marks required is refused (its result row carries a sync-error id, the package ends
 * ProcessedWithErrors), the others are stored as above. The seed schema is the client's definition of
 * the entity (an app's principal, child or master, or an entity).
 */
package com.obrovio.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class SyncOperations {

    static final int OPERATION_ALREADY_DONE = 70501;
    // PackageStatus codes (core.data.PackageStatus)
    static final int RECEIVING = 1, PROCESSED = 11, PROCESSED_WITH_ERRORS = 12;

    private static volatile SyncOperations sRunning;

    final StandInServer mServer;
    /** Operation name and answer (EntityData XML) of each applied operation id, by "clientId/operationId". */
    final Map<String, String[]> mOperations = new HashMap<>();
    /** Packages by id. */
    final Map<String, Package> mPackages = new HashMap<>();
    int mLastSyncError;

    SyncOperations(StandInServer server) {
        mServer = server;
    }

    void register() {
        mServer.mSoapOperations.put("SetDataEntityLang", r -> setData(r, "SetDataEntityLang", false));
        mServer.mSoapOperations.put("SetDataEntityLangOp", r -> setData(r, "SetDataEntityLangOp", true));
        mServer.mSoapOperations.put("SaveEntityData", r -> setData(r, "SaveEntityData", true));
        mServer.mRestRoutes.put("POST v1/entities/datafile", this::uploadPart);
        sRunning = this;
    }

    /** The SOAP operation that applied the client's operation id on the running server; null if none did. */
    public static String appliedOperation(String clientId, String operationId) {
        SyncOperations ops = sRunning;
        if (ops == null) return null;
        synchronized (ops) {
            String[] applied = ops.mOperations.get(clientId + "/" + operationId);
            return applied != null ? applied[0] : null;
        }
    }

    /*---------------- SOAP ----------------*/

    /** One or more rows of an entity (Entity: definition, XmlDataSerialized rows, XmlRowState). */
    synchronized String setData(StandInServer.SoapRequest request, String operation, boolean withOperationId)
            throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        String operationId = withOperationId ? request.param("OperationId") : null;
        String opKey = session.mClient.mId + "/" + operationId;
        if (operationId != null && mOperations.containsKey(opKey)) {
            throw new StandInServer.SoapFault(OPERATION_ALREADY_DONE, mOperations.get(opKey)[1]);
        }
        Element entity = StandInServer.child(request.mOperation, "Entity");
        String name = StandInServer.text(StandInServer.child(entity, "Name"));
        List<String> pkFields = new ArrayList<>();
        List<String> binaryFields = new ArrayList<>(), dateFields = new ArrayList<>();
        for (Element field : StandInServer.children(StandInServer.child(entity, "Columns"), "FieldVersion")) {
            String fieldName = StandInServer.text(StandInServer.child(field, "Name"));
            if ("true".equals(StandInServer.text(StandInServer.child(field, "PK")))) pkFields.add(fieldName);
            if ("BINARY".equals(StandInServer.text(StandInServer.child(field, "FieldType")))) binaryFields.add(fieldName);
            if ("DATETIME".equals(StandInServer.text(StandInServer.child(field, "FieldType")))) dateFields.add(fieldName);
        }
        Element document = StandInServer.child(StandInServer.child(entity, "XmlDataSerialized"), "DocumentElement");
        StandInServer.Xml answer = new StandInServer.Xml().open("XmlDataSerialized").open("DocumentElement");
        for (Element n : StandInServer.elements(document)) {
            Map<String, String> stored = mServer.mRows.store(session.mClient.mId, name, pkFields, StandInServer.members(n));
            answer.open(name);
            for (Map.Entry<String, String> column : stored.entrySet()) {
                if (!binaryFields.contains(column.getKey()) && column.getValue() != null) {
                    answer.element(StandInServer.encodeName(column.getKey()),
                            dateFields.contains(column.getKey()) ? netDate(column.getValue()) : column.getValue());
                }
            }
            answer.close();
        }
        String entityData = answer.close().close().toString();
        if (operationId != null) {
            mOperations.put(opKey, new String[]{operation, "<EntityData>" + entityData + "</EntityData>"});
        }
        return StandInServer.response(request, operation).raw(entityData).close().close().toString();
    }

    /** A stored date as the server writes it: "yyyy-MM-ddTHH:mm:ss.fff+00:00" (other values as they are). */
    static String netDate(String value) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d{1,3})?").matcher(value);
        return m.find() ? m.group(1) + (m.group(2) != null ? m.group(2) : ".000") + "+00:00" : value;
    }

    /*---------------- REST: package upload ----------------*/

    static final class Package {
        final String mClientId;
        final int mTotal;
        final TreeMap<Integer, byte[]> mParts = new TreeMap<>();
        int mStatus = RECEIVING;
        String mResult;

        Package(String clientId, int total) {
            mClientId = clientId;
            mTotal = total;
        }
    }

    void uploadPart(HttpExchange exchange, byte[] body) throws Exception {
        StandInServer.Session session = mServer.restSession(exchange);
        if (session == null) return;
        String fileName = String.valueOf(exchange.getRequestHeaders().getFirst("FileName"));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^((\\d+)#([^#]+)#[^#]+)\\.part#(\\d+)\\.(\\d+)$").matcher(fileName);
        if (!m.matches() || !m.group(2).equals(session.mClient.mId) || !m.group(3).equals(session.mUser.mLogin)) {
            StandInServer.error(exchange, 400, StandInServer.GENERIC_ERROR, "Nombre de fichero no válido: " + fileName, null);
            return;
        }
        String pkgId = m.group(1);
        int part = Integer.parseInt(m.group(4));
        StringBuilder parts = new StringBuilder();
        synchronized (this) {
            Package pkg = mPackages.computeIfAbsent(pkgId, k -> new Package(session.mClient.mId, Integer.parseInt(m.group(5))));
            if (pkg.mStatus != RECEIVING) {
                StandInServer.error(exchange, 400, StandInServer.GENERIC_ERROR, "El estado del paquete no admite más partes: " + pkg.mStatus, null);
                return;
            }
            pkg.mParts.put(part, body);
            if (pkg.mParts.size() == pkg.mTotal) {
                process(pkg);
                // the package is known from now on: its status and result routes
                mServer.mRestRoutes.put("GET v1/entities/datafile/" + pkgId + "/status", (e, b) -> packageRoute(e, pkgId, false));
                mServer.mRestRoutes.put("GET v1/entities/datafile/" + pkgId + "/result", (e, b) -> packageRoute(e, pkgId, true));
            }
            for (Integer p : pkg.mParts.keySet()) parts.append(parts.length() > 0 ? "," : "").append(p);
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", "{\"parts\":[" + parts + "]}");
    }

    void packageRoute(HttpExchange exchange, String pkgId, boolean result) throws Exception {
        StandInServer.Session session = mServer.restSession(exchange);
        if (session == null) return;
        Package pkg;
        synchronized (this) {
            pkg = mPackages.get(pkgId);
        }
        if (pkg == null || !pkg.mClientId.equals(session.mClient.mId)) {
            StandInServer.error(exchange, 404, StandInServer.GENERIC_ERROR, "No se ha encontrado el paquete " + pkgId, null);
        } else if (!result) {
            int rows = pkg.mResult == null ? 0 : pkg.mResult.split("\"OI\"", -1).length - 1;
            StandInServer.send(exchange, 200, "application/json; charset=utf-8",
                    "{\"statusId\":" + pkg.mStatus + ",\"processed\":" + rows + ",\"totalRegs\":" + rows + "}");
        } else if (pkg.mResult == null) {
            StandInServer.error(exchange, 400, StandInServer.GENERIC_ERROR, "El paquete no está procesado", null);
        } else {
            StandInServer.send(exchange, 200, "application/json; charset=utf-8", pkg.mResult);
        }
    }

    /** Joins the parts, unzips them and applies each entity file's rows. */
    void process(Package pkg) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        for (byte[] part : pkg.mParts.values()) zip.write(part);
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) files.put(e.getName(), in.readAllBytes());
        }
        StringBuilder result = new StringBuilder();
        boolean errors = false;
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            if (!file.getKey().endsWith(".json")) continue;
            JsonObject data = JsonParser.parseString(new String(file.getValue(), StandardCharsets.UTF_8)).getAsJsonObject();
            String entity = data.get("Name").getAsString();
            JsonObject aliases = data.getAsJsonObject("FieldNames");
            Element schema = mServer.mRows.schema(pkg.mClientId, entity);
            List<String> pkFields = new ArrayList<>(), required = new ArrayList<>(), binary = new ArrayList<>(), dates = new ArrayList<>();
            for (Element field : StandInServer.children(schema, "field")) {
                String name = field.getAttribute("name");
                if ("true".equals(field.getAttribute("pk"))) pkFields.add(name);
                if ("true".equals(field.getAttribute("required"))) required.add(name);
                if ("BINARY".equals(field.getAttribute("type"))) binary.add(name);
                if ("DATETIME".equals(field.getAttribute("type"))) dates.add(name);
            }
            for (JsonElement item : data.getAsJsonArray("Rows")) {
                Map<String, String> row = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> value : item.getAsJsonObject().entrySet()) {
                    row.put(StandInServer.jsonText(aliases.get(value.getKey())), StandInServer.jsonText(value.getValue()));
                }
                String operationId = row.remove("$operation_id");
                String action = row.remove("$action_operation");
                for (String field : binary) {
                    byte[] content = row.get(field) != null ? files.get(row.get(field)) : null;
                    if (content != null) {
                        row.put(field, Base64.getEncoder().encodeToString(("{\"Name\":" + StandInServer.json(row.get(field))
                                + ",\"Data\":\"" + Base64.getEncoder().encodeToString(content) + "\"}").getBytes(StandardCharsets.UTF_8)));
                    }
                }
                boolean complete = true;
                for (String field : required) {
                    String value = row.get(field);
                    complete &= (value != null && !value.isEmpty()) || pkFields.contains(field);
                }
                result.append(result.length() > 0 ? "," : "").append("{\"OI\":").append(StandInServer.json(operationId))
                        .append(",\"OT\":").append(StandInServer.json(String.valueOf(action)));
                if (!complete) {
                    errors = true;
                    result.append(",\"SEI\":\"").append(++mLastSyncError).append("\"}");
                    continue;
                }
                if (!"U".equals(action)) row.remove("$PK");
                Map<String, String> stored = mServer.mRows.store(pkg.mClientId, entity, pkFields, row);
                StringBuilder edr = new StringBuilder();
                for (Map.Entry<String, String> column : stored.entrySet()) {
                    if (binary.contains(column.getKey()) || column.getKey().equals("$PK")) continue;
                    String value = dates.contains(column.getKey()) ? netDate(column.getValue()) : column.getValue();
                    edr.append(edr.length() > 0 ? "," : "").append(StandInServer.json(column.getKey())).append(':')
                            .append(StandInServer.json(value));
                }
                result.append(",\"PK\":").append(StandInServer.json(stored.get("$PK")))
                        .append(",\"EDR\":").append(StandInServer.json("{" + edr + "}")).append('}');
            }
        }
        pkg.mResult = "{\"rows\":[" + result + "]}";
        pkg.mStatus = errors ? PROCESSED_WITH_ERRORS : PROCESSED;
    }
}
