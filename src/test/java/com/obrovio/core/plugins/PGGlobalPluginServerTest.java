package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.obrovio.core.cordova.MySystemWebViewClient;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.GroupedFilter;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.repsoltrack.StartApp;
import com.obrovio.server.StandInServer;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The actions of PGGlobalPlugin that reach the server: log upload, data refresh, token proxy. */
@RunWith(RobolectricTestRunner.class)
public class PGGlobalPluginServerTest {

    static final String G = "PGGlobalPlugin";
    PluginHost host;

    /** Signed in as ana (DEMO) through the app's ServiceManager, as the login leaves it. */
    @Before
    public void signIn() throws Exception {
        StandInServer.start();
        host = new PluginHost();
        PluginHost.login("ana", "ana-2024");
    }

    @After
    public void stop() throws Exception {
        StandInServer.stop();
        PluginHost.removePages();
    }

    /** NAME -> content of the FILE blob (sent inline: Base64 of {Name, Data: Base64}) of the log rows the server holds. */
    static Map<String, String> uploadedLogs() throws Exception {
        SecurityToken token = ServiceManager.doLogin(AMPLogManager.getLogCredentials());
        EntityVersion logs = Global.getWebServiceManager().getEntity(token, "_DEVICE_LOG_FILES").getEntity();
        Global.getWebServiceManager().getDataEntityWithGroupedFilter(token, logs, new GroupedFilter(), 0, 100);
        Map<String, String> names = new HashMap<>();
        for (EntityRow row : logs.getRows())
            assertNull("one row per file", names.put(row.getColumnValue("NAME"), new String(Base64.getMimeDecoder().decode(
                    new JSONObject(new String(Base64.getMimeDecoder().decode(row.getColumnValue("FILE")), StandardCharsets.UTF_8))
                            .getString("Data")), StandardCharsets.UTF_8)));
        return names;
    }

    @Test
    public void writeLogAndSendTheChosenDayFiles() throws Exception {
        host.call(G, "WriteLog", "{\"text\":\"pantalla abierta\",\"type\":\"w\"}");
        File[] files = AMPLogManager.getLogFilesFromNewerToOlder();
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("JS_Log - pantalla abierta"));

        // two older day files: newest first is today, 10/01/2025, 09/01/2025
        String[] names = {"10_01_2025.log", "09_01_2025.log"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(Path.getLogDir(), names[i]);
            Files.write(f.toPath(), ("log " + names[i]).getBytes(StandardCharsets.UTF_8));
            f.setLastModified(System.currentTimeMillis() - (i + 1) * 86_400_000L);
        }

        // indexes
        org.apache.cordova.PluginResult sent = host.call(G, "SendLogFiles", "{\"indexes\":[1]}");
        assertEquals(sent.getMessage(), org.apache.cordova.PluginResult.Status.OK.ordinal(), sent.getStatus());
        assertEquals(Map.of("10_01_2025.log", "log 10_01_2025.log"), uploadedLogs());
        // a range reaching the oldest file only; a file sent again replaces its row
        host.call(G, "SendLogFiles", "{\"from\":2,\"to\":2}");
        host.call(G, "SendLogFiles", "{\"indexes\":[1]}");
        assertTrue(uploadedLogs().containsKey("09_01_2025.log"));
        assertEquals(2, uploadedLogs().size());
        // a date without year: this year's file of that day (today's here)
        Calendar today = Calendar.getInstance();
        host.call(G, "SendLogFiles", "{\"dates\":[\"" + today.get(Calendar.DATE) + "/" + (today.get(Calendar.MONTH) + 1) + "\"]}");
        assertTrue(uploadedLogs().get(files[0].getName()).contains("JS_Log - pantalla abierta"));
    }

    @Test
    public void getDataEntityRefreshesFromTheServer() throws Exception {
        Global.loadApplication(host.activity, PluginHost.installApp());
        JSONObject read = new JSONObject(host.call(G, "GetDataEntity", "TIPOS", "{\"Filters\":[]}", "true", "", "true").getStrMessage());
        JSONArray rows = read.getJSONObject("DataSerialized").getJSONObject("DocumentElement").getJSONArray("TIPOS");
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++)
            codes.add(rows.getJSONObject(i).getString("CODIGO") + " " + rows.getJSONObject(i).getString("NOMBRE"));
        codes.sort(null);
        assertEquals(List.of("T1 Revisión", "T3 Inspección"), codes);
    }

    /** The screen Main.html sends: the order's fields, its LINEA rows, the PRODUCTO lookup. */
    static String pedidoScreen(String id, String lineas) {
        return "{id:'Main',components:{textfield:[{id:'ID',value:'" + id + "'},{id:'CLIENTE',value:'Mar Azul'},{id:'ESTADO',value:'ABIERTO'}],"
                + "listfield:[{id:'lineas',items:[" + lineas + "]},{id:'productos'}]}}";
    }

    /** The seeded Pedidos app, downloaded and opened, bound by its own bindings to its Main.html's calls. */
    @Test
    public void pedidosPageSavesAndSendsAnOrderWithItsLines() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), host.call("PGApplicationsPlugin", "GetApplications_").getStatus());
        host.call("PGApplicationsPlugin", "LoadApplication", "2");

        // the PRODUCTO lookup lists the master's rows alone
        JSONObject loaded = new JSONObject(host.call(G, "LoadFields_", pedidoScreen("", "")).getMessage());
        JSONArray productos = loaded.getJSONObject("components").getJSONArray("listfield").getJSONObject(1).getJSONArray("items");
        assertEquals(2, productos.length());
        assertEquals("Té", productos.getJSONObject(1).getString("NOMBRE"));

        String pedido = pedidoScreen("4", "{ID:'401',PEDIDO_ID:'4',PRODUCTO:'CAF',CANTIDAD:'3'},{ID:'402',PEDIDO_ID:'4',PRODUCTO:'TE',CANTIDAD:'1'}");
        host.call(G, "SetData_", pedido);
        assertEquals(PluginResult.Status.OK.ordinal(), host.call(G, "SaveData", pedido, "true").getStatus());
        assertEquals("3", host.call(G, "GetPendingData").getMessage()); // the order and its two lines
        assertEquals(2, Global.getDatabaseManager().executeSelect("SELECT ID FROM LINEA WHERE PEDIDO_ID = '4'").length);

        assertEquals(PluginResult.Status.OK.ordinal(), host.call("PGSynchroPlugin", "SendData").getStatus());
        assertEquals("0", host.call(G, "GetPendingData").getMessage());
    }

    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    static String body(WebResourceResponse response) throws Exception {
        return IOUtils.toString(response.getData(), StandardCharsets.UTF_8);
    }

    @Test
    public void inyectTokenAddsTheSessionTokenAndRenewsIt() throws Exception {
        Global._Credentials = new Credentials("ana", "ana-2024", "DEMO");
        host.call(G, "InyectToken", "{\"tokenHeader\":\"x-token\",\"matchUrls\":[\".*/apps/demo/api/v1/.*\"]}");
        shadowOf(Looper.getMainLooper()).idle();
        WebView view = StartApp.findWebView(host.activity.getWindow().getDecorView());
        MySystemWebViewClient client = (MySystemWebViewClient) view.getWebViewClient();
        String base = "http://127.0.0.1:" + StandInServer.getPort() + "/apps/demo/api/v1/whoami?header=x-token";

        // a matching request carries the token in the header; the server's headers come back as their values
        WebResourceResponse response = client.shouldInterceptRequest(view, get(base));
        assertEquals("ana", new JSONObject(body(response)).getString("user"));
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(response.getResponseHeaders());
        assertEquals("application/json; charset=utf-8", headers.get("Content-Type"));
        // other addresses are left to the WebView
        assertNull(client.shouldInterceptRequest(view, get("http://127.0.0.1:" + StandInServer.getPort() + "/other/whoami?header=x-token")));
        // an expired session: the server's invalid-token answer makes the app renew it and repeat
        Global._Token = new SecurityToken("caducado");
        assertEquals("ana", new JSONObject(body(client.shouldInterceptRequest(view, get(base)))).getString("user"));
        assertNotEquals("caducado", Global._Token.getToken());
        // the server's error status reaches the page with its body; a server out of reach is the proxy's 502
        WebResourceResponse notFound = client.shouldInterceptRequest(view, get(base.replace("whoami", "nada")));
        assertEquals(404, notFound.getStatusCode());
        assertTrue(body(notFound).contains("nada"));
        StandInServer.stop();
        assertEquals(502, client.shouldInterceptRequest(view, get(base)).getStatusCode());
    }
}
