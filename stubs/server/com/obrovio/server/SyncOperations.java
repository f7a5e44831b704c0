/*
 * Stand-in for the data-receiving side of the app's server (synchronization: what SynchroThread and
 * PackageSenderManager send). SOAP (wsEntities): SetDataEntityLang, SetDataEntityLangOp, SaveEntityData,
 * and GetSystemUtcDate (wsSecurity, SystemTimeManager). REST (apiRest), smart sync's package upload:
 * POST v1/entities/datafile (one part per request, FileName "<clientId>#<login>#<uuid>.part#<n>.<total>"),
 * GET v1/entities/datafile/{id}/status and GET v1/entities/datafile/{id}/result (routes added for each
 * package once all its parts are in; before that, and for an unknown id, the answer is 404).
 *
 * Every row received is stored per client and entity (storedRows, for the operations that hand the
 * rows out again on download): new rows get their empty numeric PK fields numbered and a $PK (the PK
 * values joined by "|"); a row whose $PK or PK values are known updates the stored one. The answer is
 * the stored row (blob contents left out). An operation id already applied answers fault 70501 with the
 * first answer's EntityData as its message. A package is unzipped once all its parts are in: the
 * PkgSendEntityData JSON (aliases -> field names) and the blob files it names; a row lacking a field the
 * seed schema marks required is refused (its result row carries a sync-error id, the package ends
 * ProcessedWithErrors), the others are stored as above.
 */
package com.obrovio.server;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class SyncOperations {

    static final int OPERATION_ALREADY_DONE = 70501;
    // PackageStatus codes (core.data.PackageStatus)
    static final int RECEIVING = 1, PROCESSED = 11, PROCESSED_WITH_ERRORS = 12;

    private static volatile SyncOperations sRunning;

    final StandInServer mServer;
    /** Rows by "clientId/ENTITY", in arrival order. */
    final Map<String, List<Map<String, String>>> mRows = new HashMap<>();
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

    /** The rows the running server holds for the client's entity (copies; empty when none). */
    public static List<Map<String, String>> storedRows(String clientId, String entity) {
        SyncOperations ops = sRunning;
        List<Map<String, String>> copy = new ArrayList<>();
        if (ops != null) {
            synchronized (ops) {
                for (Map<String, String> row : ops.mRows.getOrDefault(clientId + "/" + entity, new ArrayList<>())) {
                    copy.add(new LinkedHashMap<>(row));
                }
            }
        }
        return copy;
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
        for (Node n = document != null ? document.getFirstChild() : null; n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Map<String, String> row = new LinkedHashMap<>();
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element) row.put(decodeName(StandInServer.localName(c)), StandInServer.text((Element) c));
            }
            Map<String, String> stored = store(session.mClient.mId, name, pkFields, row);
            answer.open(name);
            for (Map.Entry<String, String> column : stored.entrySet()) {
                if (!binaryFields.contains(column.getKey()) && column.getValue() != null) {
                    answer.element(encodeName(column.getKey()),
                            dateFields.contains(column.getKey()) ? netDate(column.getValue()) : column.getValue());
                }
            }
            answer.close();
        }
        String entityData = answer.close().close().toString();
        if (operationId != null) {
            mOperations.put(opKey, new String[]{operation, "<EntityData>" + entityData + "</EntityData>"});
        }
        return new StandInServer.Xml().open(operation + "Response", "xmlns", request.mNamespace)
                .open(operation + "Result").raw(entityData).close().close().toString();
    }

    /**
     * Inserts the row or updates the one with the same $PK (or PK values). Empty numeric PK fields of
     * a new row get the next number. Only fields, $PK and $HDN_* columns are kept.
     */
    Map<String, String> store(String clientId, String entity, List<String> pkFields, Map<String, String> row) {
        List<Map<String, String>> rows = mRows.computeIfAbsent(clientId + "/" + entity, k -> new ArrayList<>());
        String pk = row.get("$PK");
        if (pk == null || pk.isEmpty()) {
            List<String> values = new ArrayList<>();
            for (String field : pkFields) {
                String value = row.get(field);
                if (value == null || value.isEmpty()) {
                    long next = 1;
                    for (Map<String, String> r : rows) {
                        try {
                            next = Math.max(next, Long.parseLong(r.get(field)) + 1);
                        } catch (NumberFormatException | NullPointerException ignored) {
                        }
                    }
                    value = String.valueOf(next);
                    row.put(field, value);
                }
                values.add(value);
            }
            pk = pkFields.isEmpty() ? UUID.randomUUID().toString() : String.join("|", values);
        }
        Map<String, String> stored = null;
        for (Map<String, String> r : rows) {
            if (pk.equals(r.get("$PK"))) stored = r;
        }
        if (stored == null) {
            stored = new LinkedHashMap<>();
            rows.add(stored);
        }
        for (Map.Entry<String, String> column : row.entrySet()) {
            String key = column.getKey();
            if ((!key.startsWith("$") || key.startsWith("$HDN")) && column.getValue() != null) {
                stored.put(key, column.getValue());
            }
        }
        stored.put("$PK", pk);
        return stored;
    }

    /** A stored date as the server writes it: "yyyy-MM-ddTHH:mm:ss.fff+00:00" (other values as they are). */
    static String netDate(String value) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d{1,3})?").matcher(value);
        return m.find() ? m.group(1) + (m.group(2) != null ? m.group(2) : ".000") + "+00:00" : value;
    }

    /** "_x0024_PK" -> "$PK" (XmlConvert names). */
    static String decodeName(String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("_x([0-9A-Fa-f]{4})_").matcher(name);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, String.valueOf((char) Integer.parseInt(m.group(1), 16)).replace("$", "\\$"));
        return m.appendTail(out).toString();
    }

    static String encodeName(String name) {
        return name.replace("$", "_x0024_");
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

    /** The session of the Authorization header; answers 401 and returns null when there is none. */
    StandInServer.Session restSession(HttpExchange exchange) throws Exception {
        StandInServer.Session session = mServer.mSessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (session == null || session.mExpires < System.currentTimeMillis()) {
            error(exchange, 401, StandInServer.TOKEN_ERROR, "El token de seguridad no es válido");
            return null;
        }
        return session;
    }

    static void error(HttpExchange exchange, int http, int code, String message) throws Exception {
        StandInServer.send(exchange, http, "application/json; charset=utf-8",
                "{\"code\":" + code + ",\"message\":" + StandInServer.json(message) + "}");
    }

    void uploadPart(HttpExchange exchange, byte[] body) throws Exception {
        StandInServer.Session session = restSession(exchange);
        if (session == null) return;
        String fileName = String.valueOf(exchange.getRequestHeaders().getFirst("FileName"));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^((\\d+)#([^#]+)#[^#]+)\\.part#(\\d+)\\.(\\d+)$").matcher(fileName);
        if (!m.matches() || !m.group(2).equals(session.mClient.mId) || !m.group(3).equals(session.mUser.mLogin)) {
            error(exchange, 400, StandInServer.GENERIC_ERROR, "Nombre de fichero no válido: " + fileName);
            return;
        }
        String pkgId = m.group(1);
        int part = Integer.parseInt(m.group(4));
        StringBuilder parts = new StringBuilder();
        synchronized (this) {
            Package pkg = mPackages.computeIfAbsent(pkgId, k -> new Package(session.mClient.mId, Integer.parseInt(m.group(5))));
            if (pkg.mStatus != RECEIVING) {
                error(exchange, 400, StandInServer.GENERIC_ERROR, "El estado del paquete no admite más partes: " + pkg.mStatus);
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
        StandInServer.Session session = restSession(exchange);
        if (session == null) return;
        Package pkg;
        synchronized (this) {
            pkg = mPackages.get(pkgId);
        }
        if (pkg == null || !pkg.mClientId.equals(session.mClient.mId)) {
            error(exchange, 404, StandInServer.GENERIC_ERROR, "No se ha encontrado el paquete " + pkgId);
        } else if (!result) {
            int rows = pkg.mResult == null ? 0 : pkg.mResult.split("\"OI\"", -1).length - 1;
            StandInServer.send(exchange, 200, "application/json; charset=utf-8",
                    "{\"statusId\":" + pkg.mStatus + ",\"processed\":" + rows + ",\"totalRegs\":" + rows + "}");
        } else if (pkg.mResult == null) {
            error(exchange, 400, StandInServer.GENERIC_ERROR, "El paquete no está procesado");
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
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) new Json(new String(file.getValue(), StandardCharsets.UTF_8)).value();
            String entity = (String) data.get("Name");
            @SuppressWarnings("unchecked")
            Map<String, Object> aliases = (Map<String, Object>) data.get("FieldNames");
            Element schema = seedEntity(pkg.mClientId, entity);
            List<String> pkFields = new ArrayList<>(), required = new ArrayList<>(), binary = new ArrayList<>(), dates = new ArrayList<>();
            for (Element field : StandInServer.children(schema, "field")) {
                String name = field.getAttribute("name");
                if ("true".equals(field.getAttribute("pk"))) pkFields.add(name);
                if ("true".equals(field.getAttribute("required"))) required.add(name);
                if ("BINARY".equals(field.getAttribute("type"))) binary.add(name);
                if ("DATETIME".equals(field.getAttribute("type"))) dates.add(name);
            }
            for (Object item : (List<?>) data.get("Rows")) {
                Map<String, String> row = new LinkedHashMap<>();
                for (Map.Entry<?, ?> value : ((Map<?, ?>) item).entrySet()) {
                    row.put(String.valueOf(aliases.get(value.getKey())), value.getValue() == null ? null : String.valueOf(value.getValue()));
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
                Map<String, String> stored = store(pkg.mClientId, entity, pkFields, row);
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

    /** The client's entity definition in the seed data (its field elements), or null. */
    Element seedEntity(String clientId, String entity) {
        for (StandInServer.Client client : mServer.mClients) {
            if (!client.mId.equals(clientId)) continue;
            org.w3c.dom.NodeList list = client.mData.getElementsByTagName("entity");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                if (entity.equals(e.getAttribute("name"))) return e;
            }
        }
        return null;
    }

    /** Just enough JSON reading for PkgSendEntityData: objects, arrays, strings, numbers, literals. */
    static final class Json {
        final String mText;
        int mPos;

        Json(String text) {
            mText = text;
        }

        Object value() {
            skip();
            char c = mText.charAt(mPos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                mPos++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    mPos++; // ':'
                    map.put(key, value());
                    if (skip() == ',') mPos++;
                }
                mPos++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                mPos++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') mPos++;
                }
                mPos++;
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (mPos++; (c = mText.charAt(mPos++)) != '"'; ) {
                    if (c == '\\') {
                        c = mText.charAt(mPos++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16);
                            mPos += 4;
                        } else if (c == 'n') c = '\n';
                        else if (c == 't') c = '\t';
                        else if (c == 'r') c = '\r';
                        else if (c == 'b') c = '\b';
                        else if (c == 'f') c = '\f';
                    }
                    out.append(c);
                }
                return out.toString();
            }
            int start = mPos;
            while (mPos < mText.length() && ",}] \n\r\t".indexOf(mText.charAt(mPos)) < 0) mPos++;
            String literal = mText.substring(start, mPos);
            return literal.equals("null") ? null : literal;
        }

        char skip() {
            while (Character.isWhitespace(mText.charAt(mPos))) mPos++;
            return mText.charAt(mPos);
        }
    }
}
