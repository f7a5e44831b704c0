/*
 * Stand-in for the server's entity-data service (wsEntities) as far as the app's navigation, data and
 * log plugins reach it beyond the rows (GetDataEntity and SetDataEntityLang/SaveEntityData are the
 * download's and the sync's, over the one RowStore), and for a REST API of the apps that wants the
 * session token in a header:
 *  - GetEntity: the definition of an entity of the session's client in the seed (an <entity> of its
 *    <entity-store client>, e.g. the _DEVICE_LOG_FILES entity the log upload fills, or of its apps);
 *  - GET apps/<app>/api/v1/whoami: answers the user of the token the request carries in the header
 *    "obrovio-token" (or the one named by ?header=), or the API's missing/invalid token error.
 */
package com.obrovio.server;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

final class GlobalOperations {

    static final String DTO_NS = "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities";

    // errors of the apps' REST API (ApiResponse in the app)
    static final int MISSING_TOKEN = 1006;
    static final int INVALID_TOKEN = 1007;

    final StandInServer mServer;

    GlobalOperations(StandInServer server) {
        mServer = server;
    }

    void register() {
        mServer.mSoapOperations.put("GetEntity", this::getEntity);
        mServer.mRestRoutes.put("GET demo/api/v1/whoami", this::whoami);
    }

    /*---------------- SOAP ----------------*/

    String getEntity(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        String name = request.param("EntityName");
        Element entity = mServer.mRows.schema(session.mClient.mId, name);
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
