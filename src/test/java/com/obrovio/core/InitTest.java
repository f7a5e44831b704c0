package com.obrovio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.plugins.PluginHost;
import com.obrovio.utils.IOUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void emptyRequiredSettingShowsConfigurationError() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        String settings = IOUtil.streamToString(app.getAssets().open("settings.json"));
        // Each field is blanked in turn, and each pass expects its own dialog naming that field.
        for (String field : new String[]{"directoryName", "appCode", "pushSenderId"}) {
            // Only the key's first string value is replaced; for example, "appCode": "x" becomes
            // "appCode": "".
            String bad = settings.replaceFirst("\"" + field + "\"\\s*:\\s*\"[^\"]*\"", "\"" + field + "\": \"\"");
            // If the pattern matched nothing, the settings would stay valid and no dialog would be
            // expected, so this check fails first.
            assertNotEquals(field, settings, bad);

            Init.loadSettings(withSettings(app, bad));

            // the configuration error among the dialogs showing (another test's page load may time out meanwhile)
            AlertDialog dialog = PluginHost.dialog(AlertDialog.class, "Error de configuración");
            assertNotNull(field, dialog);
            assertTrue(dialog.isShowing());
            assertEquals("El parámetro " + field + " no puede estar vacío.", shadowOf(dialog).getMessage().toString());
            // Dismissed so the next field's lookup does not find this dialog still showing.
            dialog.dismiss();
        }
    }

    /** The application's context with another assets/settings.json (an APK holding only that file). */
    private static Context withSettings(Context base, String json) throws Exception {
        // nanoTime gives each call its own file, so one pass never rewrites an APK that an earlier
        // AssetManager points at.
        File apk = new File(base.getCacheDir(), "settings-" + System.nanoTime() + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/settings.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Display metrics and configuration come from the base, so only the assets differ.
        Resources resources = new Resources(assets, base.getResources().getDisplayMetrics(), base.getResources().getConfiguration());
        // Only getResources is overridden; getAssets is not, and it still goes to the base
        // context.
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
