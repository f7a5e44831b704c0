package com.obrovio.pluginsignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrovio.core.globals.Path;
import com.obrovio.core.plugins.PluginHost;
import com.obrovio.signaturelib.SignDocumentActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PGUtilPluginTest {

    /** A one-page PDF. */
    static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n";

    @Test
    public void badRequestAndMissingFileAnswerTheirErrors() throws Exception {
        PluginHost host = new PluginHost();
        // The argument is the JSON text "null", not a request object, so the plugin answers
        // errorCode 3. A well-formed request whose file does not exist answers errorCode 4.
        PluginResult answer = host.exec("PGUtilPlugin", "SignPdf", "[\"null\"]").await();
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        assertEquals(3, new JSONObject(answer.getMessage()).getInt("errorCode"));

        // The request travels as a JSON string inside the argument array, so the object's text is
        // quoted again.
        answer = host.exec("PGUtilPlugin", "SignPdf", "[" + JSONObject.quote("{\"path\":\"" + Path.getTemporaryDir() + "none.pdf\"}") + "]").await();
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        assertEquals(4, new JSONObject(answer.getMessage()).getInt("errorCode"));
    }

    @Test
    public void licenceRefusalEndsTheSigningAndReachesThePage() throws Exception {
        PluginHost host = new PluginHost();
        File pdf = new File(Path.getTemporaryDir(), "document.pdf");
        pdf.getParentFile().mkdirs();
        // ISO-8859-1 writes each character as one byte, so the file holds exactly the text above.
        Files.write(pdf.toPath(), PDF.getBytes(StandardCharsets.ISO_8859_1));
        String request = new JSONObject().put("path", pdf.getPath()).put("width", 200).put("height", 80)
                .put("allPages", true).put("x", 10).put("y", 20).toString();
        PluginHost.Call call = host.exec("PGUtilPlugin", "SignPdf", "[" + JSONObject.quote(request) + "]");

        ShadowActivity.IntentForResult started = host.nextStarted();
        assertEquals(pdf.getPath(), started.intent.getStringExtra(SignDocumentActivity.EXTRA_INPUT_FILEPATH));
        SignDocumentActivity screen = Robolectric.buildActivity(SignDocumentActivity.class, started.intent).setup().get();
        AlertDialog refusal = PluginHost.dialog(AlertDialog.class, null); // the screen's own (another test's page load may time out meanwhile)
        assertTrue(refusal.isShowing());
        // the engine's answer, named by ESSErrors
        String message = ((TextView) refusal.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("1 Licencia no activada"));
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click only queues the dismissal and the finish on the main looper. Running the
        // looper lets them happen before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The output path is handed to the screen even when it ends without writing anything.
        assertTrue(new File(started.intent.getStringExtra(SignDocumentActivity.EXTRA_OUTPUT_FILEPATH)).getName().endsWith(".pdf"));

        // Handing the cancelled screen's result back makes the plugin answer resultCode 2 with no
        // "path".
        host.answer(started, screen);
        JSONObject answer = new JSONObject(call.await().getMessage());
        assertEquals(2, answer.getInt("resultCode"));
        assertTrue(answer.toString(), !answer.has("path"));
    }
}
