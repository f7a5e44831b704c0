/*
 * Stand-in for the server's side of the app's log in and session (what PGLoginPlugin, the password
 * screens and the device-info thread call): the expired-password fault of Login/DoLogin, GetClientUsers,
 * GetSystemUtcDate, SendDeviceInfo, the tracking config of a device (GetTrackingConfig,
 * RegisterSGFDevice) and the REST routes of the user's config, password renewal and password reset.
 * State in memory: a user with passwordExpired="true" in the data file must renew before logging in;
 * a renewed or reset password replaces the old one (the seed element is changed and the user re-read).
 */
package com.obrovio.server;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LoginOperations {

    static final int PASSWORD_EXPIRED = 30007;
    // REST error codes of a password renewal (RestServiceError.RestServiceErrorCode)
    static final int PASSWORD_BAD_FORMAT = 30008;
    static final int PASSWORD_USED = 30009;

    final StandInServer mServer;

    /** Tracking config of each registered device, by "clientId/deviceId": Mode, TraceFrequency, SentFrequency, Login. */
    final Map<String, Map<String, String>> mTrackedDevices = new ConcurrentHashMap<>();

    /** Device info records the app sent, by "clientId/deviceId". */
    final Map<String, List<Map<String, String>>> mDeviceInfo = new ConcurrentHashMap<>();

    /** Mails the server sent (reset passwords): to, text. */
    final List<String[]> mOutbox = new ArrayList<>();

    LoginOperations(StandInServer server) {
        mServer = server;
    }

    void register() {
        StandInServer.SoapOperation login = mServer.mSoapOperations.get("Login");
        StandInServer.SoapOperation doLogin = mServer.mSoapOperations.get("DoLogin");
        mServer.mSoapOperations.put("Login", request -> checkExpired(request, login));
        mServer.mSoapOperations.put("DoLogin", request -> checkExpired(request, doLogin));
        mServer.mSoapOperations.put("GetClientUsers", this::getClientUsers);
        mServer.mSoapOperations.put("GetSystemUtcDate", this::getSystemUtcDate);
        mServer.mSoapOperations.put("SendDeviceInfo", this::sendDeviceInfo);
        mServer.mSoapOperations.put("GetTrackingConfig", this::getTrackingConfig);
        mServer.mSoapOperations.put("RegisterSGFDevice", this::registerSGFDevice);
        mServer.mRestRoutes.put("GET v1/login/config/user", this::getUserConfig);
        mServer.mRestRoutes.put("POST v1/clients/{client}/users/{user}/password", this::renewPassword);
        mServer.mRestRoutes.put("POST v1/users/password_reset", this::resetPassword);
    }

    /*---------------- SOAP ----------------*/

    /** Right credentials of a user whose password has expired: the PasswordExpired fault instead of a session. */
    String checkExpired(StandInServer.SoapRequest request, StandInServer.SoapOperation login) throws StandInServer.SoapFault {
        Element user = userElement(client(request.param("Client")), request.param("Login"));
        if (user != null && Boolean.parseBoolean(user.getAttribute("passwordExpired"))
                && user.getAttribute("password").equals(request.param("Password"))) {
            throw new StandInServer.SoapFault(PASSWORD_EXPIRED, "The password has expired");
        }
        return login.run(request);
    }

    String getClientUsers(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        StandInServer.Xml x = new StandInServer.Xml().open("GetClientUsersResponse", "xmlns", request.mNamespace)
                .open("GetClientUsersResult");
        for (StandInServer.User user : session.mClient.mUsers.values()) {
            StandInServer.userFields(x.open("UserContract"), session.mClient, user).close();
        }
        return x.close().close().toString();
    }

    String getSystemUtcDate(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        mServer.session(request);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return StandInServer.result(request, "GetSystemUtcDate", format.format(new Date()));
    }

    String sendDeviceInfo(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        Map<String, String> info = members(StandInServer.child(request.mOperation, "DeviceInfo"));
        mDeviceInfo.computeIfAbsent(session.mClient.mId + "/" + info.get("DeviceId"), k -> new ArrayList<>()).add(info);
        return StandInServer.result(request, "SendDeviceInfo", "true");
    }

    String getTrackingConfig(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        Map<String, String> device = mTrackedDevices.get(session.mClient.mId + "/" + request.param("DeviceId"));
        if (device == null) {
            throw new StandInServer.SoapFault(StandInServer.GENERIC_ERROR, "No existe el dispositivo " + request.param("DeviceId"));
        }
        return new StandInServer.Xml().open("GetTrackingConfigResponse", "xmlns", request.mNamespace)
                .open("GetTrackingConfigResult")
                .element("Message", "")
                .element("Mode", device.get("Mode"))
                .element("SentFrequency", device.get("SentFrequency"))
                .element("TraceFrequency", device.get("TraceFrequency"))
                .close().close().toString();
    }

    String registerSGFDevice(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        Map<String, String> device = members(StandInServer.child(request.mOperation, "Device"));
        if (!session.mClient.mId.equals(device.get("ClientId")) || device.get("DeviceId") == null) {
            return StandInServer.result(request, "RegisterSGFDevice", "None1");
        }
        mTrackedDevices.put(session.mClient.mId + "/" + device.get("DeviceId"), device);
        return StandInServer.result(request, "RegisterSGFDevice", "Success");
    }

    /*---------------- REST ----------------*/

    /** The signed-in user's config (userConfig element of the data file; 0 for what it doesn't say). */
    void getUserConfig(HttpExchange exchange, byte[] body) throws Exception {
        StandInServer.Session session = mServer.mSessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (session == null || session.mExpires < System.currentTimeMillis()) {
            error(exchange, 401, StandInServer.TOKEN_ERROR, "El token de seguridad no es válido");
            return;
        }
        Element config = null;
        for (Element e : StandInServer.children(session.mClient.mData, "userConfig")) {
            if (e.getAttribute("login").equals(session.mUser.mLogin)) config = e;
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", "{\"SetDataMode\":" + number(config, "setDataMode")
                + ",\"MsgConfig\":" + number(config, "msgConfig") + ",\"GetDataMode\":" + number(config, "getDataMode") + "}");
    }

    /** v1/clients/{client}/users/{user}/password {oldPassword, newPassword}: no token, the old password proves the user. */
    void renewPassword(HttpExchange exchange, byte[] body) throws Exception {
        String[] segments = exchange.getRequestURI().getPath().split("/");
        String clientCode = segments[segments.length - 4];
        Element user = userElement(client(clientCode), segments[segments.length - 2]);
        String json = new String(body, StandardCharsets.UTF_8);
        String oldPassword = field(json, "oldPassword"), newPassword = field(json, "newPassword");
        if (user == null || !user.getAttribute("password").equals(oldPassword)) {
            error(exchange, 401, StandInServer.INCORRECT_CREDENTIALS, "Usuario o contraseña incorrectos");
        } else if (newPassword == null || newPassword.length() < 8 || !newPassword.matches(".*[A-Z].*")
                || !newPassword.matches(".*[a-z].*") || !newPassword.matches(".*[0-9].*")) {
            error(exchange, 409, PASSWORD_BAD_FORMAT, "La contraseña no tiene el formato exigido");
        } else if (newPassword.equals(oldPassword)) {
            error(exchange, 409, PASSWORD_USED, "La contraseña ya se ha usado");
        } else {
            user.removeAttribute("passwordExpired");
            setPassword(client(clientCode), user, newPassword);
            StandInServer.send(exchange, 200, "application/json; charset=utf-8", "");
        }
    }

    /** v1/users/password_reset {client, user, mail}: a new password replaces the old one and goes to the user's mail. */
    void resetPassword(HttpExchange exchange, byte[] body) throws Exception {
        String json = new String(body, StandardCharsets.UTF_8);
        StandInServer.Client client = client(field(json, "client"));
        Element user = userElement(client, field(json, "user"));
        if (user == null || !user.getAttribute("email").equalsIgnoreCase(String.valueOf(field(json, "mail")))) {
            error(exchange, 404, StandInServer.INCORRECT_CREDENTIALS, "No existe un usuario con esos datos");
            return;
        }
        String password = UUID.randomUUID().toString().substring(0, 8) + "Aa1";
        setPassword(client, user, password);
        synchronized (mOutbox) {
            mOutbox.add(new String[]{user.getAttribute("email"), "Su nueva contraseña: " + password});
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", "");
    }

    /*---------------- helpers ----------------*/

    StandInServer.Client client(String code) {
        for (StandInServer.Client c : mServer.mClients) {
            if (code != null && c.mCode.equalsIgnoreCase(code.trim())) return c;
        }
        return null;
    }

    static Element userElement(StandInServer.Client client, String login) {
        if (client == null) return null;
        for (Element e : StandInServer.children(client.mData, "user")) {
            if (e.getAttribute("login").equals(login)) return e;
        }
        return null;
    }

    static void setPassword(StandInServer.Client client, Element user, String password) {
        user.setAttribute("password", password);
        client.mUsers.put(user.getAttribute("login"), new StandInServer.User(user));
    }

    static Map<String, String> members(Element e) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Node n = e != null ? e.getFirstChild() : null; n != null; n = n.getNextSibling()) {
            if (n instanceof Element) map.put(StandInServer.localName(n), StandInServer.text((Element) n));
        }
        return map;
    }

    static String number(Element e, String attribute) {
        return e != null && !e.getAttribute(attribute).isEmpty() ? e.getAttribute(attribute) : "0";
    }

    /** A string member of a flat JSON object; null when absent. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    static void error(HttpExchange exchange, int status, int code, String message) throws Exception {
        StandInServer.send(exchange, status, "application/json; charset=utf-8",
                "{\"code\":" + code + ",\"message\":" + StandInServer.json(message) + "}");
    }
}
