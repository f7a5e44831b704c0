/*
 * Stand-in for the server's side of the app's log in and session (what PGLoginPlugin, the password
 * screens and the device-info thread call): the expired-password fault of Login/DoLogin, GetClientUsers,
 * GetSystemUtcDate, SendDeviceInfo (taken, not kept) and the REST routes of the user's config, password
 * renewal and password reset (the tracking config of a device is FleetOperations').
 * State in memory: a user with passwordExpired="true" in the data file must renew before logging in;
 * a renewed or reset password replaces the old one (the seed element is changed and the user re-read;
 * the mail that would carry a reset password is not sent).
 */
package com.obrovio.server;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class LoginOperations {

    static final int PASSWORD_EXPIRED = 30007;
    // REST error codes of a password renewal (RestServiceError.RestServiceErrorCode)
    static final int PASSWORD_BAD_FORMAT = 30008;
    static final int PASSWORD_USED = 30009;

    final StandInServer mServer;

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
        mServer.mRestRoutes.put("GET v1/login/config/user", this::getUserConfig);
        mServer.mRestRoutes.put("POST v1/clients/{client}/users/{user}/password", this::renewPassword);
        mServer.mRestRoutes.put("POST v1/users/password_reset", this::resetPassword);
    }

    /*---------------- SOAP ----------------*/

    /** Right credentials of a user whose password has expired: the PasswordExpired fault instead of a session. */
    String checkExpired(StandInServer.SoapRequest request, StandInServer.SoapOperation login) throws StandInServer.SoapFault {
        Element user = userElement(mServer.client(request.param("Client")), request.param("Login"));
        if (user != null && Boolean.parseBoolean(user.getAttribute("passwordExpired"))
                && user.getAttribute("password").equals(request.param("Password"))) {
            throw new StandInServer.SoapFault(PASSWORD_EXPIRED, "The password has expired");
        }
        return login.run(request);
    }

    String getClientUsers(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        StandInServer.Xml x = StandInServer.response(request, "GetClientUsers");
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
        mServer.session(request);
        return StandInServer.result(request, "SendDeviceInfo", "true");
    }

    /*---------------- REST ----------------*/

    /** The signed-in user's config (userConfig element of the data file; 0 for what it doesn't say). */
    void getUserConfig(HttpExchange exchange, byte[] body) throws Exception {
        StandInServer.Session session = mServer.restSession(exchange);
        if (session == null) return;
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
        Element user = userElement(mServer.client(clientCode), segments[segments.length - 2]);
        Map<String, String> json = StandInServer.jsonMembers(body);
        String oldPassword = json.get("oldPassword"), newPassword = json.get("newPassword");
        if (user == null || !user.getAttribute("password").equals(oldPassword)) {
            StandInServer.error(exchange, 401, StandInServer.INCORRECT_CREDENTIALS, "Usuario o contraseña incorrectos", null);
        } else if (newPassword == null || newPassword.length() < 8 || !newPassword.matches(".*[A-Z].*")
                || !newPassword.matches(".*[a-z].*") || !newPassword.matches(".*[0-9].*")) {
            StandInServer.error(exchange, 409, PASSWORD_BAD_FORMAT, "La contraseña no tiene el formato exigido", null);
        } else if (newPassword.equals(oldPassword)) {
            StandInServer.error(exchange, 409, PASSWORD_USED, "La contraseña ya se ha usado", null);
        } else {
            user.removeAttribute("passwordExpired");
            setPassword(mServer.client(clientCode), user, newPassword);
            StandInServer.send(exchange, 200, "application/json; charset=utf-8", "");
        }
    }

    /** v1/users/password_reset {client, user, mail}: a new password replaces the old one. */
    void resetPassword(HttpExchange exchange, byte[] body) throws Exception {
        Map<String, String> json = StandInServer.jsonMembers(body);
        StandInServer.Client client = mServer.client(json.get("client"));
        Element user = userElement(client, json.get("user"));
        if (user == null || !user.getAttribute("email").equalsIgnoreCase(String.valueOf(json.get("mail")))) {
            StandInServer.error(exchange, 404, StandInServer.INCORRECT_CREDENTIALS, "No existe un usuario con esos datos", null);
            return;
        }
        setPassword(client, user, UUID.randomUUID().toString().substring(0, 8) + "Aa1");
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", "");
    }

    /*---------------- helpers ----------------*/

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

    static String number(Element e, String attribute) {
        return e != null && !e.getAttribute(attribute).isEmpty() ? e.getAttribute(attribute) : "0";
    }
}
