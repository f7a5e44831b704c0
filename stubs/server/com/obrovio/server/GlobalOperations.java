/*
 * Stand-in for the server's entity-data service (wsEntities) as far as the app's navigation, data and
 * log plugins reach it, and for a REST API of the apps that wants the session token in a header:
 *  - GetEntity: the definition of an entity of the session's client (seed: <entity-store client> /
 *    <entity>), e.g. the _DEVICE_LOG_FILES entity the log upload fills;
 *  - GetDataEntity (FilterGroup) and GetDataEntityWithGroupedFilter (GroupedFilter): the stored rows of
 *    the entity sent in the request that match the filter, a page of them (InitialRow, NumRows), put
 *    into that entity's XmlDataSerialized;
 *  - SetDataEntityLang, SaveEntityData: store the rows of the entity sent (per client and entity, replacing a row with
 *    the same $PK, giving new rows a $PK), blobs inlined as Base64 kept as sent; answers the stored
 *    rows' keys;
 *  - GET apps/<app>/api/v1/whoami: answers the user of the token the request carries in the header
 *    "obrovio-token" (or the one named by ?header=), or the API's missing/invalid token error.
 * Rows live in memory, seeded from <entity-store client><rows entity><row column="value"/>.
 */
package com.obrovio.server;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

final class GlobalOperations {

    static final String DTO_NS = "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities";

    static final String ARRAYS_NS = "http://schemas.microsoft.com/2003/10/Serialization/Arrays";

    // errors of the apps' REST API (ApiResponse in the app)
    static final int MISSING_TOKEN = 1006;
    static final int INVALID_TOKEN = 1007;

    final StandInServer mServer;

    /** Entity definitions by "clientCode/entityName". */
    final Map<String, Element> mEntities = new ConcurrentHashMap<>();

    /** Rows by "clientCode/entityName": column -> value, as sent. */
    final Map<String, List<Map<String, String>>> mRows = new ConcurrentHashMap<>();

    final AtomicLong mNextKey = new AtomicLong(1);

    GlobalOperations(StandInServer server) {
        mServer = server;
    }

    void register(java.io.File dataFile) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
        for (Element store : StandInServer.children(root, "entity-store")) {
            String client = store.getAttribute("client").toLowerCase();
            for (Element entity : StandInServer.children(store, "entity")) {
                mEntities.put(client + "/" + entity.getAttribute("name"), entity);
            }
            for (Element rows : StandInServer.children(store, "rows")) {
                List<Map<String, String>> list = rows(client, rows.getAttribute("entity"));
                for (Element row : StandInServer.children(rows, "row")) {
                    Map<String, String> values = new LinkedHashMap<>();
                    NamedNodeMap attributes = row.getAttributes();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        String column = attributes.item(i).getNodeName();
                        values.put("PK".equals(column) ? "$PK" : column, attributes.item(i).getNodeValue());
                    }
                    values.putIfAbsent("$PK", String.valueOf(mNextKey.getAndIncrement()));
                    list.add(values);
                }
            }
        }
        mServer.mSoapOperations.put("GetEntity", this::getEntity);
        forOwnEntities("GetDataEntity", request -> getData(request, "GetDataEntity"));
        forOwnEntities("GetDataEntityWithGroupedFilter", request -> getData(request, "GetDataEntityWithGroupedFilter"));
        forOwnEntities("SetDataEntityLang", request -> setData(request, "SetDataEntityLang"));
        forOwnEntities("SaveEntityData", request -> setData(request, "SaveEntityData"));
        mServer.mRestRoutes.put("GET demo/api/v1/whoami", this::whoami);
    }

    /**
     * The operation answers this file's entities (the entity-store of the seed); the entities of the
     * applications go on to the operation registered before (the download's, the sync's).
     */
    void forOwnEntities(String operation, StandInServer.SoapOperation own) {
        StandInServer.SoapOperation other = mServer.mSoapOperations.get(operation);
        mServer.mSoapOperations.put(operation, request -> {
            String key = mServer.session(request).mClient.mCode.toLowerCase() + "/"
                    + StandInServer.text(StandInServer.child(StandInServer.child(request.mOperation, "Entity"), "Name"));
            return other == null || mEntities.containsKey(key) || mRows.containsKey(key) ? own.run(request) : other.run(request);
        });
    }

    List<Map<String, String>> rows(String client, String entity) {
        return mRows.computeIfAbsent(client.toLowerCase() + "/" + entity, k -> new ArrayList<>());
    }

    /*---------------- SOAP ----------------*/

    String getEntity(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        String name = request.param("EntityName");
        Element entity = mEntities.get(session.mClient.mCode.toLowerCase() + "/" + name);
        if (entity == null) {
            throw new StandInServer.SoapFault(StandInServer.GENERIC_ERROR, "No existe la entidad " + name);
        }
        StandInServer.Xml x = new StandInServer.Xml().open("GetEntityResponse", "xmlns", request.mNamespace)
                .open("Entity", "xmlns:a", DTO_NS).open("a:Columns");
        for (Element field : StandInServer.children(entity, "field")) {
            x.open("a:FieldVersion")
                    .element("a:FieldType", field.getAttribute("type"))
                    .element("a:IdField", field.getAttribute("id"))
                    .element("a:Name", field.getAttribute("name"))
                    .element("a:PK", String.valueOf(Boolean.parseBoolean(field.getAttribute("pk"))))
                    .element("a:Required", String.valueOf(Boolean.parseBoolean(field.getAttribute("required"))))
                    .element("a:Title", field.getAttribute("name"))
                    .close();
        }
        return x.close()
                .element("a:IdEntityVersion", entity.getAttribute("versionId"))
                .element("a:Identity", entity.getAttribute("id"))
                .element("a:Name", name)
                .close().close().toString();
    }

    /** The entity of the request with the matching rows (InitialRow, NumRows) as its data. */
    String getData(StandInServer.SoapRequest request, String operation) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        Element entity = StandInServer.child(request.mOperation, "Entity");
        String name = StandInServer.text(StandInServer.child(entity, "Name"));
        Element filter = StandInServer.child(request.mOperation, "Filter");
        int from = Integer.parseInt(request.param("InitialRow"));
        int count = Integer.parseInt(request.param("NumRows"));
        List<Map<String, String>> matching = new ArrayList<>();
        for (Map<String, String> row : rows(session.mClient.mCode, name)) {
            if ("GetDataEntity".equals(operation) ? matchesGroup(filter, row) : matchesGrouped(filter, row)) {
                matching.add(row);
            }
        }
        StandInServer.Xml x = new StandInServer.Xml().open(operation + "Response", "xmlns", request.mNamespace)
                .element(operation + "Result", "true")
                .open("Entity", "xmlns:a", DTO_NS).element("a:Name", name).open("a:XmlDataSerialized").open("DocumentElement");
        StringBuilder states = new StringBuilder();
        for (int i = from; i < Math.min(matching.size(), from + Math.max(count, 0)); i++) {
            x.open(name);
            for (Map.Entry<String, String> column : matching.get(i).entrySet()) {
                x.element(column.getKey().replace("$", "_x0024_"), column.getValue());
            }
            x.close();
            states.append("<b:string xmlns:b=\"").append(ARRAYS_NS).append("\">Unchanged</b:string>");
        }
        return x.close().close().open("a:XmlRowState").raw(states.toString()).close().close().close().toString();
    }

    /** Stores the rows sent; answers their keys. (SaveEntityData also carries the operation id.) */
    String setData(StandInServer.SoapRequest request, String operation) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        Element entity = StandInServer.child(request.mOperation, "Entity");
        String name = StandInServer.text(StandInServer.child(entity, "Name"));
        Element document = StandInServer.child(StandInServer.child(entity, "XmlDataSerialized"), "DocumentElement");
        List<Map<String, String>> stored = rows(session.mClient.mCode, name);
        StandInServer.Xml x = new StandInServer.Xml().open(operation + "Response", "xmlns", request.mNamespace)
                .open(operation + "Result", "xmlns:a", DTO_NS).open("a:XmlDataSerialized").open("DocumentElement");
        for (Element row : StandInServer.children(document, name)) {
            Map<String, String> values = new LinkedHashMap<>();
            for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    values.put(StandInServer.localName(n).replace("_x0024_", "$"), n.getTextContent());
                }
            }
            String key = values.get("$PK");
            if (key == null || key.isEmpty()) {
                values.put("$PK", key = String.valueOf(mNextKey.getAndIncrement()));
            }
            synchronized (stored) {
                final String k = key;
                stored.removeIf(r -> k.equals(r.get("$PK")));
                stored.add(values);
            }
            x.open(name).element("_x0024_PK", key).close();
        }
        return x.close().close().close().close().toString();
    }

    /** FilterGroup: every Filter (Field, Operator Igual/Distinto/Mayor/Mayor_Igual/Menor/Menor_Igual/LIKE, Value) holds. */
    static boolean matchesGroup(Element filter, Map<String, String> row) {
        for (Element f : StandInServer.children(StandInServer.child(filter, "Filters"), "Filter")) {
            String op = StandInServer.text(StandInServer.child(f, "Operator"));
            String[][] names = {{"Igual", "Equal"}, {"Distinto", "NotEqual"}, {"Mayor", "Greater"}, {"Mayor_Igual", "GreaterOrEqual"},
                    {"Menor", "Less"}, {"Menor_Igual", "LessOrEqual"}, {"LIKE", "Like"}};
            for (String[] n : names) {
                if (n[0].equals(op)) op = n[1];
            }
            if (!holds(row, StandInServer.text(StandInServer.child(f, "Field")), op, StandInServer.text(StandInServer.child(f, "Value")))) {
                return false;
            }
        }
        return true;
    }

    /** GroupedFilter: its Clauses (all hold), then Left and Right joined by LogicFiltersOperators. */
    static boolean matchesGrouped(Element filter, Map<String, String> row) {
        if (filter == null || "true".equals(filter.getAttributeNS(StandInServer.XSI_NS, "nil"))) {
            return true;
        }
        boolean result = true;
        for (Element c : StandInServer.children(StandInServer.child(filter, "Clauses"), "Clause")) {
            result &= holds(row, StandInServer.text(StandInServer.child(c, "Field")),
                    StandInServer.text(StandInServer.child(c, "Operator")), StandInServer.text(StandInServer.child(c, "Value")));
        }
        Element left = StandInServer.child(filter, "LeftGrouped"), right = StandInServer.child(filter, "RightGrouped");
        if (left != null && right != null && left.hasChildNodes() && right.hasChildNodes()) {
            boolean or = "OR".equals(StandInServer.text(StandInServer.child(filter, "LogicFiltersOperators")));
            boolean sides = or ? matchesGrouped(left, row) || matchesGrouped(right, row) : matchesGrouped(left, row) && matchesGrouped(right, row);
            result &= sides;
        }
        return result;
    }

    /** Field "PK" is the row key; "TipoOperacion" of a stored row is "I" (never deleted here). */
    static boolean holds(Map<String, String> row, String field, String op, String value) {
        String actual = "PK".equals(field) ? row.get("$PK") : "TipoOperacion".equals(field) ? "I" : row.get(field);
        actual = actual == null ? "" : actual;
        value = value == null ? "" : value;
        int cmp = actual.compareTo(value);
        switch (op) {
            case "Equal": return cmp == 0;
            case "NotEqual": return cmp != 0;
            case "Greater": return cmp > 0;
            case "GreaterOrEqual": return cmp >= 0;
            case "Less": return cmp < 0;
            case "LessOrEqual": return cmp <= 0;
            case "Like": return actual.contains(value.replace("%", ""));
            case "NotLike": return !actual.contains(value.replace("%", ""));
            case "In": return List.of(value.split(",")).contains(actual);
            default: return false;
        }
    }

    /*---------------- REST ----------------*/

    /** The user of the session token the request carries in the header. */
    void whoami(HttpExchange exchange, byte[] body) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        String header = query != null && query.startsWith("header=") ? query.substring(7) : "obrovio-token";
        String token = exchange.getRequestHeaders().getFirst(header);
        StandInServer.Session session = token == null ? null : mServer.mSessions.get(token);
        String answer;
        if (token == null || token.isEmpty()) {
            answer = error(MISSING_TOKEN, "Token no indicado");
        } else if (session == null || session.mExpires < System.currentTimeMillis()) {
            answer = error(INVALID_TOKEN, "Token no válido");
        } else {
            answer = "{\"e_return\":{\"type\":\"S\",\"message\":\"\",\"code\":\"0\",\"error\":0},\"user\":"
                    + StandInServer.json(session.mUser.mLogin) + "}";
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", answer);
    }

    static String error(int code, String message) {
        return "{\"e_return\":{\"type\":\"E\",\"message\":" + StandInServer.json(message) + ",\"code\":\"" + code
                + "\",\"error\":" + code + "}}";
    }
}
