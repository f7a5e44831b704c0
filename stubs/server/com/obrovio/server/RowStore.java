/*
 * Stand-in for the server's database of entity rows: ONE store of the rows of each client's
 * entities, which every operation reads and writes (the download's GetDataEntity and update
 * packages, the sync's SetDataEntityLang/SaveEntityData and package upload, the log upload).
 * A row is its columns, its key $PK (the PK field values joined by "|"), FechaHora (when it last
 * changed, in milliseconds) and TipoOperacion (D = deleted). Seeded from server-data.xml: the
 * <rows entity> of a <client> and of an <entity-store client="CODE">; an entity's PK fields come from
 * its definition in the seed (an app's <principal>, <child> or <master>, or an <entity>).
 * Tests read and change it with rows/put/delete.
 */
package com.obrovio.server;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class RowStore {

    static final String PK = "$PK";

    private static volatile RowStore sRunning;

    final StandInServer mServer;
    final Element mRoot;
    /** Rows by "clientId/ENTITY", in arrival order. */
    final Map<String, List<Map<String, String>>> mRows = new HashMap<>();

    RowStore(StandInServer server, Element root) {
        mServer = server;
        mRoot = root;
        for (StandInServer.Client client : server.mClients) {
            seed(client, client.mData);
        }
        for (Element store : StandInServer.children(root, "entity-store")) {
            StandInServer.Client client = server.client(store.getAttribute("client"));
            if (client != null) seed(client, store);
        }
        sRunning = this;
    }

    /** The <rows> of the seed: attributes are columns ("PK" the row key), FechaHora a date. */
    void seed(StandInServer.Client client, Element parent) {
        for (Element rows : StandInServer.children(parent, "rows")) {
            String entity = rows.getAttribute("entity");
            List<String> pkFields = pkFields(schema(client.mId, entity));
            for (Element e : StandInServer.children(rows, "row")) {
                Map<String, String> row = new LinkedHashMap<>();
                NamedNodeMap attributes = e.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    String column = attributes.item(i).getNodeName();
                    row.put("PK".equals(column) ? PK : column, attributes.item(i).getNodeValue());
                }
                row.put(ApplicationsOperations.ROW_DATE, String.valueOf(ApplicationsOperations.parseDate(row.get(ApplicationsOperations.ROW_DATE))));
                row.putIfAbsent(PK, key(pkFields, row));
                table(client.mId, entity).add(row);
            }
        }
    }

    /*---------------- what tests read and change ----------------*/

    /** The rows the running stand-in holds for the client's entity (copies; empty when none). */
    public static List<Map<String, String>> rows(String clientId, String entity) {
        return sRunning.read(clientId, entity);
    }

    /** Adds or changes a row of the client's entity (matched by its PK fields), dated now. */
    public static void put(String clientId, String entity, Map<String, String> columns) {
        sRunning.store(clientId, entity, pkFields(sRunning.schema(clientId, entity)), new LinkedHashMap<>(columns));
    }

    /** Marks deleted (TipoOperacion D) the rows whose column has the value, dated now. */
    public static void delete(String clientId, String entity, String column, String value) {
        RowStore store = sRunning;
        synchronized (store) {
            for (Map<String, String> row : store.table(clientId, entity)) {
                if (value.equals(row.get(column))) {
                    row.put(ApplicationsOperations.ROW_OPERATION, "D");
                    row.put(ApplicationsOperations.ROW_DATE, String.valueOf(System.currentTimeMillis()));
                }
            }
        }
    }

    /*---------------- the operations' side ----------------*/

    List<Map<String, String>> table(String clientId, String entity) {
        return mRows.computeIfAbsent(clientId + "/" + entity, k -> new ArrayList<>());
    }

    /** Copies of the client's rows of the entity. */
    synchronized List<Map<String, String>> read(String clientId, String entity) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> row : table(clientId, entity)) copy.add(new LinkedHashMap<>(row));
        return copy;
    }

    /**
     * Inserts the row or updates the one with the same $PK (or PK values), dated now. Empty numeric PK
     * fields of a new row get the next number. Only fields, $PK and $HDN_* columns are kept. Returns
     * a copy of the stored row as an answer gives it (without FechaHora and TipoOperacion).
     */
    synchronized Map<String, String> store(String clientId, String entity, List<String> pkFields, Map<String, String> row) {
        List<Map<String, String>> rows = table(clientId, entity);
        String pk = row.get(PK);
        if (pk == null || pk.isEmpty()) {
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
                    row.put(field, String.valueOf(next));
                }
            }
            pk = key(pkFields, row);
        }
        Map<String, String> stored = null;
        for (Map<String, String> r : rows) {
            if (pk.equals(r.get(PK))) stored = r;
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
        stored.put(PK, pk);
        stored.put(ApplicationsOperations.ROW_OPERATION, "M");
        stored.put(ApplicationsOperations.ROW_DATE, String.valueOf(System.currentTimeMillis()));
        Map<String, String> answer = new LinkedHashMap<>(stored);
        answer.remove(ApplicationsOperations.ROW_OPERATION);
        answer.remove(ApplicationsOperations.ROW_DATE);
        return answer;
    }

    /** The PK values joined by "|"; a new random key when the entity has no PK fields. */
    static String key(List<String> pkFields, Map<String, String> row) {
        List<String> values = new ArrayList<>();
        for (String field : pkFields) values.add(row.get(field) != null ? row.get(field) : "");
        return pkFields.isEmpty() ? UUID.randomUUID().toString() : String.join("|", values);
    }

    /** The client's definition of the entity in the seed (its field elements), or null. */
    Element schema(String clientId, String entity) {
        List<Element> places = new ArrayList<>();
        for (StandInServer.Client client : mServer.mClients) {
            if (!client.mId.equals(clientId)) continue;
            places.add(client.mData);
            for (Element store : StandInServer.children(mRoot, "entity-store")) {
                if (store.getAttribute("client").equalsIgnoreCase(client.mCode)) places.add(store);
            }
        }
        for (Element place : places) {
            for (String tag : new String[]{"principal", "child", "master", "entity"}) {
                NodeList list = place.getElementsByTagName(tag);
                for (int i = 0; i < list.getLength(); i++) {
                    Element e = (Element) list.item(i);
                    if (entity.equals(e.getAttribute("name"))) return e;
                }
            }
        }
        return null;
    }

    static List<String> pkFields(Element schema) {
        List<String> pk = new ArrayList<>();
        for (Element f : StandInServer.children(schema, "field")) {
            if ("true".equals(f.getAttribute("pk"))) pk.add(f.getAttribute("name"));
        }
        return pk;
    }
}
