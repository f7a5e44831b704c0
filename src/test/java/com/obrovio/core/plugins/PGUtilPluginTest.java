package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import com.obrovio.core.globals.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PGUtilPluginTest.RenderingWebView.class)
public class PGUtilPluginTest {

    /**
     * The WebView engine's part (no renderer on this host): a loaded page finishes at once and its
     * print adapter lays out one page and reports it written.
     */
    @Implements(WebView.class)
    public static class RenderingWebView extends ShadowWebView {
        /**
         * This is the WebView the shadow stands for, and it is passed to the client's
         * onPageFinished.
         */
        @RealObject WebView real;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The call is posted rather than made directly, so the page finishes only when the
            // main looper runs, after loadDataWithBaseURL has returned.
            new android.os.Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(real, null));
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                                     LayoutResultCallback callback, Bundle extras) {
                    // This fails the test unless the plugin lays the page out as A4.
                    assertEquals(PrintAttributes.MediaSize.ISO_A4, newAttributes.getMediaSize());
                    // One page, with the layout reported as changed, so the print flow goes on to
                    // onWrite.
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                                    WriteResultCallback callback) {
                    // The pages are reported as written but no bytes go to the destination, so the
                    // test checks only where the file is placed.
                    callback.onWriteFinished(pages);
                }
            };
        }
    }

    @Test
    public void htmlToPdfAndBrightness() throws Exception {
        PluginHost host = new PluginHost();
        JSONObject pdf = new JSONObject(host.call("PGUtilPlugin", "ConvertHtmlToPdf", "{\"html\":\"<h1>Parte</h1>\"}").getMessage());
        File file = new File(pdf.getString("path"));
        // The PDF must land directly in the temporary directory.
        assertEquals(new File(Path.getTemporaryDir()).getAbsolutePath(), file.getParent());

        host.call("PGUtilPlugin", "ChangeBrightness", "{\"level\":40}");
        // The brightness change is posted to the main thread, so it applies only after the looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        // A level of 40 out of 100 gives a window brightness of 0.4.
        assertEquals(0.4f, host.activity.getWindow().getAttributes().screenBrightness, 0.001f);
        host.call("PGUtilPlugin", "ChangeBrightness", "{\"level\":140}");
        shadowOf(Looper.getMainLooper()).idle();
        // 140 is outside 0-100 and leaves -1, Android's "no override" value, so the system
        // brightness applies.
        assertEquals(-1f, host.activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }
}
