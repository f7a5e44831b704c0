package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.repsoltrack.StartApp;

import android.Manifest;

import com.obrovio.core.managers.LanguageManager;
import com.obrovio.data.services.applications.ActionBinding;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.utils.serializer.Serializer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PGGlobalPluginTest {

    static final String G = "PGGlobalPlugin";

    @After
    public void removePages() throws Exception {
        PluginHost.removePages();
    }

    @Test
    public void navigationFollowsThePageStack() throws Exception {
        PluginHost host = new PluginHost();
        PluginHost.installApp();
        WebView view = StartApp.findWebView(host.activity.getWindow().getDecorView());

        // GoToApp: alias -> app id -> its main screen
        assertEquals(PluginResult.Status.OK.ordinal(), host.call(G, "GoToApp", "{\"alias\":\"inspecciones\"}").getStatus());
        String main = ("file://" + Path.getApplicationDir("1") + "main.html").toLowerCase();
        assertEquals(main, shadowOf(view).getLastLoadedUrl());
        assertEquals("INSPECCION", Global._Entity.getName());

        // GoTo a page that exists, then one that doesn't
        String other = main.replace("main.html", "other.html");
        assertEquals(PluginResult.Status.OK.ordinal(), host.call(G, "GoTo", other).getStatus());
        assertEquals(other, shadowOf(view).getLastLoadedUrl());
        PluginResult missing = host.call(G, "GoTo", main.replace("main.html", "none.html"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        assertTrue(missing.getStrMessage().contains("none.html"));
        assertEquals(other, Global._PagesStack.peek());

        // GoBack pops to the app's main screen
        host.call(G, "GoBack");
        assertEquals(main, shadowOf(view).getLastLoadedUrl());
        assertEquals(main, Global._PagesStack.peek());

        // GoToAppList clears the session and the temporary files
        Global._Session = new HashMap<>(Collections.singletonMap("k", "v"));
        File temp = new File(Path.getTemporaryDir(), "x.txt");
        temp.getParentFile().mkdirs();
        temp.createNewFile();
        PluginHost.writePage(Global.getAppListUrl().replace("file://", ""));
        host.call(G, "GoToAppList");
        assertEquals(Global.getAppListUrl(), shadowOf(view).getLastLoadedUrl());
        assertEquals(null, Global._Session);
        assertTrue(!temp.exists());

        // GoToLogin; PageLoaded shows the WebView the navigation hid
        PluginHost.writePage(Global.getLoginUrl().replace("file://", ""));
        host.call(G, "GoToLogin");
        assertEquals(Global.getLoginUrl(), shadowOf(view).getLastLoadedUrl());
        view.setVisibility(android.view.View.GONE);
        host.call(G, "PageLoaded");
        assertEquals(android.view.View.VISIBLE, view.getVisibility());
    }

    /** One field of each kind on the app's "main" screen; values as the page holds them. */
    static String screen(String description, String tipoSelected, String zona, String subzona, String foto, String fecha) {
        return "{id:'main',components:{"
                + "textfield:[{id:'txtDescripcion',value:'" + description + "'}],"
                + "textareafield:[{id:'txtNotas',value:'línea 1'}],"
                + "labelfield:[{id:'lblEstado',value:'abierta'}],"
                + "password:[{id:'pwdClave',value:'k1'}],"
                + "checkfield:[{id:'chkUrgente',value:'true'}],"
                + "combofield:[{id:'cmbTipo',items:[{label:'Avería',value:'T2'},{label:'Revisión',value:'T1'}],selected:'" + tipoSelected + "'}],"
                + "listfield:[{id:'lstZona',pkValue:'" + zona + "'}],"
                + "listfilterfield:[{id:'lstSubzona',pkValue:'" + subzona + "'}],"
                + "imagefield:[{id:'imgFoto',src:'" + foto + "'}],"
                + "datetimepickerfield:[{id:'dtpFecha',value:'" + fecha + "'}],"
                + "datepickerfield:[{id:'dpDia',value:'01/02/2025'}],"
                + "timepickerfield:[{id:'tpHora',value:'10:30'}]}}";
    }

    static String mask(String amplusDate) throws Exception {
        return new SimpleDateFormat(LanguageManager.getDateTimeMask())
                .format(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(amplusDate));
    }

    static JSONObject field(JSONObject screen, String kind) throws Exception {
        return screen.getJSONObject("components").getJSONArray(kind).getJSONObject(0);
    }

    static String column(String name) {
        return Global._Entity.getRows().get(0).getColumnValue(name);
    }

    @Test
    public void formFieldsBindBothWaysForEveryKind() throws Exception {
        PluginHost host = new PluginHost();
        Global.loadApplication(host.activity, PluginHost.installApp());
        String fecha = mask("03/04/2025 09:15:00");

        // SetData_: the page's values into the current entity (dates back to the Amplus format)
        assertEquals(PluginResult.Status.OK.ordinal(), host.call(G, "SetData_",
                screen("Fuga", "0", "Z1", "S2", "/sdcard/foto.jpg", fecha)).getStatus());
        assertEquals("Fuga", column("DESCRIPCION"));
        assertEquals("línea 1", column("NOTAS"));
        assertEquals("abierta", column("ESTADO"));
        assertEquals("k1", column("CLAVE"));
        assertEquals("true", column("URGENTE"));
        assertEquals("T2", column("TIPO"));
        assertEquals("Z1", column("ZONA"));
        assertEquals("S2", column("SUBZONA"));
        assertEquals("/sdcard/foto.jpg", column("FOTO"));
        assertEquals("03/04/2025 09:15:00", column("FECHA"));
        assertEquals("01/02/2025", column("DIA"));
        assertEquals("10:30", column("HORA"));

        // LoadFields_ on an empty screen: values from the entity, combo and lists from the masters
        JSONObject loaded = new JSONObject(host.call(G, "LoadFields_", screen("", "", "", "", "", "")
                .replace("items:[{label:'Avería',value:'T2'},{label:'Revisión',value:'T1'}],", "")).getMessage());
        assertEquals("Fuga", field(loaded, "textfield").getString("value"));
        assertEquals("línea 1", field(loaded, "textareafield").getString("value"));
        assertEquals("abierta", field(loaded, "labelfield").getString("value"));
        assertEquals("k1", field(loaded, "password").getString("value"));
        assertEquals("on", field(loaded, "checkfield").getString("value"));
        JSONObject tipo = field(loaded, "combofield");
        assertEquals("[{\"label\":\"Avería\",\"value\":\"T2\"},{\"label\":\"Revisión\",\"value\":\"T1\"}]", tipo.getJSONArray("items").toString());
        assertEquals("0", tipo.getString("selected"));
        JSONObject zona = field(loaded, "listfield");
        assertEquals(2, zona.getJSONArray("items").length());
        assertEquals("Norte", zona.getJSONArray("items").getJSONObject(0).getString("NOMBRE"));
        assertEquals("0", zona.getString("selected"));
        JSONObject subzona = field(loaded, "listfilterfield");
        assertEquals(2, subzona.getJSONArray("items").length()); // those of zone Z1
        assertEquals("1", subzona.getString("selected"));
        assertEquals("/sdcard/foto.jpg", field(loaded, "imagefield").getString("src"));
        assertEquals(fecha, field(loaded, "datetimepickerfield").getString("value"));
        assertEquals("01/02/2025", field(loaded, "datepickerfield").getString("value"));
        assertEquals("10:30", field(loaded, "timepickerfield").getString("value"));

        // SelectionChange: picking zone Z2 refills the sub-zones with Z2's
        field(loaded, "listfield").put("selected", "1");
        JSONObject changed = new JSONObject(host.call(G, "SelectionChange", loaded.toString(), "lstZona").getMessage());
        JSONArray subzonas = field(changed, "listfilterfield").getJSONArray("items");
        assertEquals(1, subzonas.length());
        assertEquals("Playa", subzonas.getJSONObject(0).getString("DESCRIPCION"));

        // CleanData empties the entity and the session
        Global._Session = new HashMap<>();
        host.call(G, "CleanData");
        assertNull(Global._Entity.getXmlDataSerialized());
        assertNull(Global._Session);
    }

    /** A zone whose key holds an apostrophe still lists its sub-zones. */
    @Test
    public void subListOfAKeyWithAnApostropheListsItsRows() throws Exception {
        PluginHost host = new PluginHost();
        ApplicationVersion app = PluginHost.installApp();
        PluginHost.insert(app, "ZONAS", "CODIGO,NOMBRE", "O'Donnell,Centro");
        PluginHost.insert(app, "SUBZONAS", "CODIGO,DESCRIPCION,ZONA", "S4,Retiro,O'Donnell");
        Global.loadApplication(host.activity, app);
        host.call(G, "SetData_", screen("Fuga", "0", "O\\'Donnell", "S4", "", mask("03/04/2025 09:15:00")));

        JSONObject loaded = new JSONObject(host.call(G, "LoadFields_", "{id:'main',components:{listfield:[{id:'lstZona'}],listfilterfield:[{id:'lstSubzona'}]}}").getMessage());
        JSONArray subzonas = field(loaded, "listfilterfield").getJSONArray("items");
        assertEquals(1, subzonas.length());
        assertEquals("Retiro", subzonas.getJSONObject(0).getString("DESCRIPCION"));
    }

    /** A list bound to a master alone lists the master's rows, not the main entity's row keys. */
    @Test
    public void listBoundToAMasterAloneListsOnlyItsRows() throws Exception {
        PluginHost host = new PluginHost();
        ApplicationVersion app = PluginHost.installApp();
        PluginHost.insert(app, "INSPECCION", "DESCRIPCION", "Fuga");
        Global.loadApplication(host.activity, app);
        JSONObject loaded = new JSONObject(host.call(G, "LoadFields_", "{id:'main',components:{listfield:[{id:'lstTipos'}]}}").getMessage());
        JSONArray items = field(loaded, "listfield").getJSONArray("items");
        assertEquals(2, items.length());
        assertTrue(items.toString(), items.getJSONObject(0).has("NOMBRE") && items.getJSONObject(1).has("NOMBRE"));
    }

    /** GetDataEntity with a screen fills the screen's list with the rows its filter reads. */
    @Test
    public void getDataEntityFillsTheListWithTheFilteredRows() throws Exception {
        PluginHost host = new PluginHost();
        Global.loadApplication(host.activity, PluginHost.installApp());
        String filled = host.call(G, "GetDataEntity", "ZONAS", "{\"Filters\":[{\"Field\":\"CODIGO\",\"Operator\":\"Igual\",\"Value\":\"Z2\"}]}",
                "false", "{id:'main',components:{listfield:[{id:'lstZona'}]}}").getStrMessage();
        JSONArray items = field(new JSONObject(filled), "listfield").getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("Sur", items.getJSONObject(0).getString("NOMBRE"));
    }

    @Test
    public void saveChecksRequiredFieldsStampsAndStoresPendingRows() throws Exception {
        PluginHost host = new PluginHost();
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PluginHost.locate(40.4, -3.7);
        Global.loadApplication(host.activity, PluginHost.installApp());
        File foto = new File(Path.getTemporaryDir(), "foto.jpg");
        foto.getParentFile().mkdirs();
        Files.write(foto.toPath(), new byte[]{1, 2, 3});

        // the required DESCRIPCION is empty: nothing is stored
        host.call(G, "SetData_", screen("", "0", "Z1", "S2", foto.getPath(), mask("03/04/2025 09:15:00")));
        PluginResult refused = host.call(G, "SaveData", "", "true");
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertEquals(LanguageManager.getText("IncompleteRequiredFields"), refused.getStrMessage());
        assertEquals("0", host.call(G, "GetPendingData").getMessage());

        host.call(G, "SetData_", screen("Fuga", "0", "Z1", "S2", foto.getPath(), mask("03/04/2025 09:15:00")));
        assertEquals(PluginResult.Status.OK.ordinal(), host.call(G, "SaveData", "", "true").getStatus());
        assertEquals("1", host.call(G, "GetPendingData").getMessage());

        // the stored row: values, stamps, the picture moved to the blobs directory
        PluginResult read = host.call(G, "GetDataEntity", "INSPECCION",
                "{\"Filters\":[{\"Field\":\"DESCRIPCION\",\"Operator\":\"Igual\",\"Value\":\"Fuga\"}]}", "false", "", "false");
        JSONObject row = new JSONObject(read.getStrMessage()).getJSONObject("DataSerialized")
                .getJSONObject("DocumentElement").getJSONArray("INSPECCION").getJSONObject(0);
        assertEquals("T2", row.getString("TIPO"));
        assertEquals("-3.7", row.getString("$HDN_XCoord"));
        assertEquals("40.4", row.getString("$HDN_YCoord"));
        assertTrue(row.getString("$HDN_DateTime").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(Path.getBlobsDir("1") + "foto.jpg", row.getString("FOTO"));
        assertTrue(new File(row.getString("FOTO")).exists());
        assertTrue(!foto.exists());
        assertEquals("I", Global.getDatabaseManager().executeSelect(
                "SELECT [$action_operation] AS op FROM INSPECCION")[0].get("op"));
    }

    /** A control bound to two events: LoadFields_ answers with both bindings. */
    @Test
    public void loadFieldsBindsEveryEventOfAControl() throws Exception {
        PluginHost host = new PluginHost();
        Global.loadApplication(host.activity, PluginHost.installApp());
        Serializer xml = new Serializer();
        xml.fromXML("<ActionBinding><Screens><ActionScreen><Name>main</Name><Controls><ActionControl><Name>txtDescripcion</Name><Events>"
                + "<ActionEvent><Name>change</Name><Method><Name>onChange</Name></Method></ActionEvent>"
                + "<ActionEvent><Name>blur</Name><Method><Name>onBlur</Name></Method></ActionEvent>"
                + "</Events></ActionControl></Controls></ActionScreen></Screens></ActionBinding>");
        ActionBinding binding = new ActionBinding();
        binding.deserialize(xml.getPropertyList());
        Global._App.setActionBinding(binding);

        PluginResult loaded = host.call(G, "LoadFields_", "{id:'main',components:{textfield:[{id:'txtDescripcion'}]}}");
        assertEquals(loaded.getMessage(), PluginResult.Status.OK.ordinal(), loaded.getStatus());
        JSONArray actions = new JSONObject(loaded.getMessage()).getJSONArray("actionsBinding");
        assertEquals(2, actions.length());
        assertEquals("change onChange", actions.getJSONObject(0).getString("eventName") + " " + actions.getJSONObject(0).getString("methodName"));
        assertEquals("blur onBlur", actions.getJSONObject(1).getString("eventName") + " " + actions.getJSONObject(1).getString("methodName"));
    }
}
