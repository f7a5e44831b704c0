package com.obrovio.core.globals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.data.html.JSProfile;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.utils.IOUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {

    @Test
    public void configComesFromTheAssetsUntilFilesHoldsACopy() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Matcher asset = Pattern.compile("<URLServices>([^<]*)</URLServices>")
                .matcher(IOUtil.streamToString(context.getAssets().open("config.xml")));
        assertTrue(asset.find());
        File copy = context.getFileStreamPath("config.xml");
        copy.delete();

        // no files/config.xml: the asset's, written back to files/
        Global.loadConfig(context);
        assertEquals(asset.group(1), Global._Config.getURLServices());
        assertEquals(asset.group(1), Global._Services.get(0).getUrl());
        String written = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains(asset.group(1)));

        // files/config.xml present: its URL wins
        String url = "http://services.test/wsURLs.svc";
        Files.write(copy.toPath(), written.replace(asset.group(1), url).getBytes(StandardCharsets.UTF_8));
        Global.loadConfig(context);
        assertEquals(url, Global._Config.getURLServices());
        assertEquals(url, Global._Services.get(0).getUrl());
    }

    /** A saved profile whose client name has a hyphen and a dot is read back, not replaced by the default. */
    @Test
    public void savedProfileWithAHyphenAndDotInTheClientIsLoadedBack() throws Exception {
        new File(Path.getProfilePath()).getParentFile().mkdirs();
        FilesManager.saveProfile(new JSProfile("acme-es.sl", new String[]{"1", "2"}, "es_ES", "mobile", "body", "1", 2));
        assertArrayEquals(new String[]{"1", "2"}, FilesManager.loadProfile().getAppsCostumer());
    }
}
