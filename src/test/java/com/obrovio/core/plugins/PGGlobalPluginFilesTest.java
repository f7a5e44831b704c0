package com.obrovio.core.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/** Session values, texts, files and device actions of PGGlobalPlugin, called as the bridge calls them. */
@RunWith(RobolectricTestRunner.class)
public class PGGlobalPluginFilesTest {

    static final String G = "PGGlobalPlugin";
    /**
     * getStatus() returns the status ordinal, so the enum values are compared as ints.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();

    /**
     * Pages a test opened are dropped so the next test starts without them.
     */
    @After
    public void removePages() throws Exception {
        PluginHost.removePages();
    }

    /**
     * Error results carry a JSON message with a numeric errorCode.
     */
    static int errorCode(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage()).getInt("errorCode");
    }

    @Test
    public void sessionValuesTextsAndLifecycle() throws Exception {
        PluginHost host = new PluginHost();
        // call answers synchronously. exec is used where the answer waits on another activity.
        assertEquals(OK, host.call(G, "SetSessionValue", "cliente", "42").getStatus());
        assertEquals("42", host.call(G, "GetSessionObject", "cliente").getStrMessage());
        // system variables are read only: set is ignored, get resolves the variable
        Global.loadApplication(host.activity, PluginHost.installApp());
        host.call(G, "SetSessionValue", "$_AppId", "7");
        // Still "1", the loaded application's id, despite the set above.
        assertEquals("1", host.call(G, "GetSessionValue", "$_AppId").getStrMessage());

        JSONObject texts = new JSONObject(host.call(G, "GetLocaleStrings").getMessage());
        assertTrue(texts.length() > 0);
        // Only the first key is checked for a dot.
        assertTrue(texts.keys().next().indexOf('.') < 0);

        assertEquals(OK, host.call(G, "StartLocation").getStatus());
        assertEquals(OK, host.call(G, "StopLocation").getStatus());
        assertEquals(OK, host.call(G, "Exit").getStatus());
        // Exit finishes the hosting activity.
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void filesOpenPickMoveAndConvert() throws Exception {
        PluginHost host = new PluginHost();
        // Loaded first; the resource lookups below resolve to Path.getApplicationDir("1").
        Global.loadApplication(host.activity, PluginHost.installApp());
        File pdf = new File(Path.getApplicationDir("1"), "manual.pdf");
        // Only the PDF header is written; the checks below never parse the content.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));

        // OpenFile / OpenPDF / OpenResource: ACTION_VIEW of the FileProvider URI; a missing file is an error
        assertEquals(OK, host.call(G, "OpenFile", "{\"path\":\"file://" + pdf.getPath() + "\"}").getStatus());
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(FilesUtil.getUriForFile(host.activity, pdf), view.getData());
        assertEquals("application/pdf", view.getType());
        assertEquals(104, errorCode(host.call(G, "OpenPDF", "{\"path\":\"/none.pdf\"}")));
        // OpenPDF also accepts a directory key and a file name as two separate arguments.
        assertEquals(OK, host.call(G, "OpenPDF", "APPDIR", "manual.pdf").getStatus());
        // Type 2 finds the file in the application dir. With the same name, type 1 answers 103 and
        // type 9 answers 102.
        assertEquals(OK, host.call(G, "OpenResource", "{\"type\":2,\"name\":\"manual.pdf\"}").getStatus());
        assertEquals(103, errorCode(host.call(G, "OpenResource", "{\"type\":1,\"name\":\"manual.pdf\"}")));
        assertEquals(102, errorCode(host.call(G, "GetResource", "{\"type\":9,\"name\":\"manual.pdf\"}")));
        JSONObject resource = new JSONObject(host.call(G, "GetResource", "{\"type\":2,\"name\":\"manual.pdf\"}").getMessage());
        assertEquals(pdf.getPath(), resource.getString("path"));

        // GetFile: the system picker (this SDK), the chosen document copied to the temporary dir
        shadowOf(host.activity).clearNextStartedActivities();
        // Uses exec, since the answer only comes after the picker returns.
        PluginHost.Call file = host.exec(G, "GetFile", "[{\"extensions\":[\"pdf\"]}]");
        // An array so the lambda can store the intent it found.
        Intent[] pick = new Intent[1];
        PluginHost.waitFor(() -> (pick[0] = shadowOf(host.activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick[0].getAction());
        assertArrayEquals(new String[]{"application/pdf"}, pick[0].getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // The picker hands back a FileProvider URI, and the plugin copies its content into a new
        // file.
        shadowOf(host.activity).receiveResult(pick[0], Activity.RESULT_OK,
                new Intent().setData(FilesUtil.getUriForFile(host.activity, pdf)));
        JSONObject picked = new JSONObject(file.await().getMessage());
        // getTemporaryDir() ends with a separator, since the MoveFile path below is built by plain
        // concatenation.
        assertTrue(picked.getString("path").startsWith(Path.getTemporaryDir()));
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(picked.getString("path")).toPath()), StandardCharsets.US_ASCII));

        // MoveFile into the temporary dir
        File photo = new File(Path.getApplicationDir("1"), "photo.jpg");
        Files.write(photo.toPath(), new byte[]{9});
        // MoveFile moves rather than copies, so the source is gone afterwards.
        JSONObject moved = new JSONObject(host.call(G, "MoveFile", "file://" + photo.getPath(), "imgFoto").getMessage());
        assertEquals(Path.getTemporaryDir() + "photo.jpg", moved.getString("imagePath"));
        assertEquals("imgFoto", moved.getString("target"));
        assertTrue(!photo.exists());

        // Base64 both ways (a data URI gives the extension)
        String data = Base64.getEncoder().encodeToString("hola".getBytes(StandardCharsets.UTF_8));
        // The data URI's media type, text/plain, decides the .txt extension and comes back as
        // mimeType.
        JSONObject saved = new JSONObject(host.call(G, "GetFileFromBase64", "{\"data\":\"data:text/plain;base64," + data + "\"}").getMessage());
        assertTrue(saved.getString("path").endsWith(".txt"));
        JSONObject read = new JSONObject(host.call(G, "GetBase64FromFile", "{\"path\":\"" + saved.getString("path") + "\"}").getMessage());
        assertEquals(data, read.getString("data"));
        assertEquals("text/plain", read.getString("mimeType"));
    }

    @Test
    public void deviceInfoClockAndLaunches() throws Exception {
        PluginHost host = new PluginHost();
        JSONObject info = new JSONObject(host.call(G, "GetDeviceInfo").getMessage());
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertEquals(com.obrovio.core.BuildConfig.CORE_VERSION_CODE, info.getInt("coreVersionCode"));
        assertEquals(com.obrovio.core.util.DeviceUtil.getDeviceID(host.activity), info.getString("id"));
        assertTrue(info.getJSONObject("dateTime").has("year"));

        JSONObject nfc = new JSONObject(host.call(G, "GetNfcInfo").getMessage());
        assertTrue(nfc.has("supported") && nfc.has("enabled"));

        // the clock corrected by the offset the last server time fetch stored (server one hour ahead)
        com.obrovio.core.managers.PreferencesManager.putStringPreference(host.activity, "systemUtcOffset", "3600000");
        JSONObject utc = new JSONObject(host.call(G, "GetSystemUtcDate").getMessage());
        // A minute of slack covers the time between the call and the check.
        assertTrue(Math.abs(utc.getLong("timestamp") - System.currentTimeMillis() - 3600000) < 60_000);

        // LaunchApp: the launch intent of an installed app
        android.content.pm.ActivityInfo launcher = new android.content.pm.ActivityInfo();
        launcher.packageName = "com.example.partes";
        launcher.name = "com.example.partes.Main";
        android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
        resolve.activityInfo = launcher;
        // Robolectric resolves the launch intent only from what is registered here: MAIN/LAUNCHER
        // limited to the package.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.partes"), resolve);
        assertEquals(OK, host.call(G, "LaunchApp", "com.example.partes").getStatus());
        assertEquals("com.example.partes.Main", shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());

        // LaunchAction: the intent by action with the extras as text
        assertEquals(OK, host.call(G, "LaunchAction", "com.example.SHARE", "{\"texto\":\"hola\"}").getStatus());
        Intent launched = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("com.example.SHARE", launched.getAction());
        assertEquals("text/plain", launched.getType());
        assertEquals("hola", launched.getStringExtra("texto"));
    }
}
