package com.obrovio.core.plugins.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.R;
import com.obrovio.core.util.FilesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /** Opened as PGGlobalPlugin.GetFile opens it: folders, then the files of the extensions; returns those ticked. */
    @Test
    public void picksFilesOfTheGivenExtensions() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = new File(FilesUtil.getExternalPath());
        // The storage root must lie under the JVM temp directory, so the folder and files created
        // below stay inside the test sandbox.
        assertTrue(root.getPath().startsWith(System.getProperty("java.io.tmpdir")));
        new File(root, "docs").mkdirs();
        for (String name : new String[]{"b.pdf", "a.pdf", "c.txt"})
            new File(root, name).createNewFile();

        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), BrowserActivity.class)
                .putExtra("extensions", new String[]{"pdf"}).putExtra("multiSelection", true);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // The list is read only after pending main-looper work has run. Before that the adapter
        // may not hold the listing yet.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.add(((File) list.getAdapter().getItem(i)).getName());
        // Entries before "docs" are ignored. From there, the folder comes first, then only the pdf
        // files sorted by name, although b.pdf was created before a.pdf. c.txt is filtered out.
        assertEquals(Arrays.asList("docs", "a.pdf", "b.pdf"), shown.subList(shown.indexOf("docs"), shown.size()));

        int a = shown.indexOf("a.pdf"), b = shown.indexOf("b.pdf");
        // b.pdf is ticked before a.pdf, so the result below shows that the returned list follows
        // click order, not display order.
        list.performItemClick(list, b, b);
        list.performItemClick(list, a, a);
        shadowOf(Looper.getMainLooper()).idle();
        View done = activity.findViewById(R.id.fab_done);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();

        // The returned "files" extra holds File objects built from the root, so they compare equal
        // to new File(root, name).
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(new File(root, "b.pdf"), new File(root, "a.pdf")),
                shadowOf(activity).getResultIntent().getSerializableExtra("files"));
    }
}
