package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.activities.MlKitDocumentScanActivity;
import com.obrovio.core.activities.barcode.BarcodeScanActivity;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.plugins.ocr.KeyMatches;
import com.obrovio.core.plugins.ocr.TextRecognizerActivity;
import com.obrovio.server.StandInServer;
import com.scanlibrary.ScanActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** Document scan, text recognition and barcode scan, called as the web UI calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScanningTest.GivenText.class, instrumentedPackages = "com.google.mlkit.vision.text")
public class ScanningTest {

    /** ML Kit's on-device text model (its native library does not run on the host): it reads the given text. */
    @Implements(TextRecognition.class)
    public static class GivenText {
        static String text = "";

        @Implementation
        protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
            return (TextRecognizer) Proxy.newProxyInstance(TextRecognizer.class.getClassLoader(), new Class<?>[]{TextRecognizer.class},
                    (proxy, method, args) -> method.getName().equals("process")
                            ? Tasks.forResult(new Text(text, Collections.emptyList())) : null);
        }
    }

    private final Application app = ApplicationProvider.getApplicationContext();
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // ML Kit starts through its content provider on a device (Robolectric creates providers only when asked)
        ReflectionHelpers.setStaticField(MlKitContext.class, "zzb", null); // the last test's application
        Robolectric.setupContentProvider(MlKitInitProvider.class, app.getPackageName() + ".mlkitinitprovider");
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // created and resumed, not shown: the splash animation would keep the looper busy under native graphics
        host = new PluginHost(Robolectric.buildActivity(AmplusActivity.class).create().start().resume().get());
    }

    private static JSONObject json(PluginResult result) throws Exception {
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    /** The outside camera app writes a photo where the intent says and answers OK. */
    private void playCamera(ShadowActivity.IntentForResult camera, int width, int height) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File shot = MediaFiles.jpeg(new File(app.getCacheDir(), "shot.jpg"), width, height, 0);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        MediaFiles.copy(new FileInputStream(shot), app.getContentResolver().openOutputStream(output));
        host.answer(camera, Activity.RESULT_OK, null);
    }

    /** Presses a button of the dialog with that title once the plugin shows it (from its worker threads). */
    private static void press(String title, int which) throws InterruptedException {
        PluginHost.waitFor(() -> PluginHost.dialog(AlertDialog.class, title) != null);
        PluginHost.dialog(AlertDialog.class, title).getButton(which).performClick();
    }

    @Test
    public void documentFromTheSystemCameraGoesThroughTheCustomCropAndItsPathIsAnswered() throws Exception {
        PluginHost.Call call = host.exec("PGDocumentScanPlugin", "DocumentCorrection", "[{\"maxSize\":500,\"target\":\"doc\"}]");
        playCamera(host.nextStarted(), 320, 200);
        // CamScanner can't run here (Android 11+), so the photo goes to the scan library's crop
        ShadowActivity.IntentForResult crop = host.nextStarted();
        assertEquals(ScanActivity.class.getName(), crop.intent.getComponent().getClassName());
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, crop.intent).setup().get();
        scan.findViewById(app.getResources().getIdentifier("scanButton", "id", app.getPackageName())).performClick();
        host.answer(crop, scan);

        String path = new JSONArray("[" + call.await().getMessage() + "]").getString(0);
        assertTrue(path.startsWith(Path.getTemporaryDir()));
        assertTrue(new File(path).length() <= 500 * 1024);
    }

    @Test
    public void documentScanGoesOnToTheCaptureUnansweredOnceTheCameraIsGrantedInTheAppSettings() throws Exception {
        // the camera denied after being asked: the never-ask dialog sends the user to the app's settings
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        PreferencesManager.putBooleanPreference(app, Manifest.permission.CAMERA, false);
        PluginHost.Call call = host.exec("PGDocumentScanPlugin", "DocumentCorrection", "[{\"maxSize\":500}]");
        press(LanguageManager.getText("NeverAskCameraPermissionTitle"), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = host.nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        host.answer(settings, Activity.RESULT_CANCELED, null); // what the settings screen returns
        ShadowActivity.IntentForResult camera = host.nextStarted();
        playCamera(camera, 320, 200);
        ShadowActivity.IntentForResult crop = host.nextStarted();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, crop.intent).setup().get();
        scan.findViewById(app.getResources().getIdentifier("scanButton", "id", app.getPackageName())).performClick();
        host.answer(crop, scan);
        assertTrue(new JSONArray("[" + call.value() + "]").getString(0).startsWith(Path.getTemporaryDir()));
    }

    @Test
    public void camScannerInfoAndItsInstallFromTheAddonUrl() throws Exception {
        JSONObject info = json(host.exec("PGDocumentScanPlugin", "GetCamScannerInfo", "[]").await());
        assertFalse(info.getBoolean("isInstalled"));
        assertFalse(info.getBoolean("canRun"));

        StandInServer.start();
        Files.write(new File(Path.getAddonsDir()).toPath(), ("<Addons><Addon><Name>CamScanner</Name><Url>http://127.0.0.1:"
                + StandInServer.getPort() + "/apiRest/files/CamScanner.apk</Url></Addon></Addons>").getBytes(StandardCharsets.UTF_8));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        PluginHost.Call call = host.exec("PGDocumentScanPlugin", "InstallCamScanner", "[]");
        press(LanguageManager.getText("DownloadCamScanner"), DialogInterface.BUTTON_POSITIVE);
        press(LanguageManager.getText("CamScannerInstall"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(Path.getDataDir(), "CamScanner.apk").exists());
        PluginHost.idle(); // the dialog hands the click on through its handler
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // the installer put the app on the device; back in the app, the answer comes from onResume
        android.content.pm.PackageInfo camScanner = new android.content.pm.PackageInfo();
        camScanner.packageName = "com.intsig.camscannersdk";
        shadowOf(app.getPackageManager()).installPackage(camScanner);
        host.webView.handleResume(false);
        assertEquals(PluginResult.Status.OK.ordinal(), call.await().getStatus());
    }

    @Test
    public void textOfAnImageIsAnsweredWholeOrAsRegexMatches() throws Exception {
        File image = MediaFiles.jpeg(new File(app.getCacheDir(), "ticket.jpg"), 64, 48, 0);
        GivenText.text = "Matricula 1234BCD\nRemolque 5678xyz";
        JSONObject whole = json(host.exec("PGOCRPlugin", "GetTextFromImage", "[\"{\\\"path\\\":\\\"" + image.getPath() + "\\\"}\"]").await());
        assertEquals(GivenText.text, whole.getString("text"));

        JSONObject matches = json(host.exec("PGOCRPlugin", "GetTextFromImage", "[\"{\\\"path\\\":\\\"" + image.getPath()
                + "\\\",\\\"regex\\\":[{\\\"key\\\":\\\"plate\\\",\\\"value\\\":\\\"[0-9]{4}[A-Z]{3}\\\",\\\"required\\\":true}]}\"]").await());
        JSONObject plate = matches.getJSONArray("matches").getJSONObject(0);
        assertEquals("plate", plate.getString("key"));
        assertEquals("[\"1234BCD\",\"5678xyz\"]", plate.getJSONArray("values").toString());
    }

    @Test
    public void cameraTextRecognitionOpensItsScreenStreamsLiveMatchesAndCloses() throws Exception {
        String request = "[\"{\\\"regex\\\":[{\\\"key\\\":\\\"plate\\\",\\\"value\\\":\\\"[0-9]{4}[A-Z]{3}\\\",\\\"required\\\":true}]}\"]";
        PluginHost.Call live = host.exec("PGOCRPlugin", "GetTextFromCameraLive", request);
        ShadowActivity.IntentForResult started = host.nextStarted();
        assertEquals(TextRecognizerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("liveMatches", false));
        TextRecognizerActivity screen = Robolectric.buildActivity(TextRecognizerActivity.class, started.intent).setup().get();
        // what the screen broadcasts in live mode reaches the page, the callback kept open
        KeyMatches[] found = {new KeyMatches("plate", new String[]{"1234BCD"})};
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(TextRecognizerActivity.ACTION_TEXT_RECOGNIZED).putExtra("matches", found));
        PluginResult first = live.await();
        assertTrue(first.getKeepCallback());
        assertEquals("1234BCD", new JSONObject(first.getMessage()).getJSONArray("matches").getJSONObject(0).getJSONArray("values").getString(0));
        // CloseCamera closes the open screen
        assertEquals(PluginResult.Status.OK.ordinal(), host.exec("PGOCRPlugin", "CloseCamera", "[]").await().getStatus());
        PluginHost.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void codeScanOpensTheScannerAsAskedAndAnswersTheCodeOrAnEmptyOneOnCancel() throws Exception {
        PluginHost.Call call = host.exec("PGScannerPlugin", "ScanCode", "[\"t1\", true, true, \"UTF-8\"]");
        ShadowActivity.IntentForResult started = host.nextStarted();
        assertEquals(BarcodeScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(256, started.intent.getIntArrayExtra("formats")[0]);
        assertTrue(started.intent.getBooleanExtra("fullScreen", false));
        assertEquals("UTF-8", started.intent.getStringExtra("encoding"));
        Robolectric.buildActivity(BarcodeScanActivity.class, started.intent).setup();
        host.answer(started, Activity.RESULT_OK, new Intent().putExtra("value", "HELLO").putExtra("format", 256));
        JSONObject code = json(call.await());
        assertEquals("HELLO", code.getString("barcodeNum"));
        assertEquals("t1", code.getString("target"));
        assertEquals("QR_CODE", code.getString("format"));

        call = host.exec("PGScannerPlugin", "ScanCode", "[\"t2\"]");
        host.answer(host.nextStarted(), Activity.RESULT_CANCELED, null);
        code = json(call.await());
        assertEquals("", code.getString("barcodeNum"));
        assertEquals("t2", code.getString("target"));
    }

    @Test
    public void imageRegexMatchesIgnoreCaseSkipInvalidPatternsAndLeaveOutKeysWithoutMatch() throws Exception {
        File image = MediaFiles.jpeg(new File(app.getCacheDir(), "ticket.jpg"), 64, 48, 0);
        GivenText.text = "Ref ab-12\nREF CD-34";
        JSONArray matches = json(host.exec("PGOCRPlugin", "GetTextFromImage", "[\"{\\\"path\\\":\\\"" + image.getPath()
                + "\\\",\\\"regex\\\":[{\\\"key\\\":\\\"bad\\\",\\\"value\\\":\\\"([\\\",\\\"required\\\":false},"
                + "{\\\"key\\\":\\\"ref\\\",\\\"value\\\":\\\"ref [a-z]{2}-[0-9]+\\\",\\\"required\\\":true},"
                + "{\\\"key\\\":\\\"none\\\",\\\"value\\\":\\\"XYZ\\\",\\\"required\\\":false}]}\"]").await()).getJSONArray("matches");
        assertEquals(1, matches.length());
        assertEquals("ref", matches.getJSONObject(0).getString("key"));
        assertEquals("[\"Ref ab-12\",\"REF CD-34\"]", matches.getJSONObject(0).getJSONArray("values").toString());
    }

    @Test
    public void camScannerRunsOnlyOnArmBeforeAndroid11AndThenProcessesThePhoto() throws Exception {
        String arch = System.getProperty("os.arch");
        int sdk = android.os.Build.VERSION.SDK_INT;
        try {
            System.setProperty("os.arch", "x86_64");
            ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 29);
            assertFalse(json(host.exec("PGDocumentScanPlugin", "GetCamScannerInfo", "[]").await()).getBoolean("canRun"));
            System.setProperty("os.arch", "aarch64");
            assertTrue(json(host.exec("PGDocumentScanPlugin", "GetCamScannerInfo", "[]").await()).getBoolean("canRun"));

            // installed and allowed to run, CamScanner processes the camera's photo into the "processed_image" file
            android.content.pm.PackageInfo camScanner = new android.content.pm.PackageInfo();
            camScanner.packageName = "com.intsig.camscannersdk";
            camScanner.applicationInfo = new android.content.pm.ApplicationInfo();
            camScanner.applicationInfo.packageName = camScanner.packageName;
            shadowOf(app.getPackageManager()).installPackage(camScanner);
            PluginHost.Call call = host.exec("PGDocumentScanPlugin", "DocumentCorrection", "[{\"maxSize\":500}]");
            playCamera(host.nextStarted(), 120, 90);
            ShadowActivity.IntentForResult process = host.nextStarted();
            assertEquals("com.intsig.camscanner.ACTION_SELECT_PROCESS", process.intent.getAction());
            MediaFiles.jpeg(new File(process.intent.getStringExtra("processed_image")), 100, 70, 0);
            host.answer(process, Activity.RESULT_OK, null);
            String path = new JSONArray("[" + call.await().getMessage() + "]").getString(0);
            assertEquals(process.intent.getStringExtra("org_image"), path);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            assertEquals(100, bounds.outWidth);
        } finally {
            System.setProperty("os.arch", arch);
            ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void mlKitScanOpensItsScannerAndACancelAnswersNullWhenAsked() throws Exception {
        PluginHost.Call call = host.exec("PGDocumentScanPlugin", "DocumentCorrection", "[{\"scanType\":\"mlkit\",\"notifyOnCancel\":true}]");
        ShadowActivity.IntentForResult started = host.nextStarted();
        assertEquals(MlKitDocumentScanActivity.class.getName(), started.intent.getComponent().getClassName());
        MlKitDocumentScanActivity screen = Robolectric.buildActivity(MlKitDocumentScanActivity.class, started.intent).setup().get();
        PluginHost.idle();
        // the scanner (its camera) is left without a page
        ShadowActivity.IntentSenderRequest scanner = shadowOf(screen).getLastIntentSenderRequest();
        screen.getActivityResultRegistry().dispatchResult(scanner.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        host.answer(started, screen);
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, call.await().getMessageType());
    }
}
