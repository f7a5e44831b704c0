package com.obrovio.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.data.services.Identifier;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.repsoltrack.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {

    @Test
    public void emptyOperationIdsGetDistinctIdsAndSetOnesStay() throws Exception {
        // the activity is not created, so its start-up does not run
        CoreActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        Context context = activity.getApplicationContext();
        DatabaseManager db = Global.getDatabaseManager(context);
        EntityVersion orders = new EntityVersion();
        orders.setName("Orders");
        // A single STRING column; the insert below also writes [$operation_id], so createEntity
        // must give the table that column.
        orders.setColumns(new ArrayList<>(Arrays.asList(new FieldVersion(Identifier.Int(0), "CODE", "CODE", "STRING",
                Identifier.Int(0), 1, true, true, true, 10, 0, false, "", "", "ReadWrite"))));
        db.createEntity(orders);
        // Covers NULL, empty and set ids, plus a second NULL, so two missing ids must still come
        // out distinct.
        db.execSQL("INSERT INTO Orders (CODE, [$operation_id]) VALUES ('a', NULL), ('b', ''), ('c', 'op-c'), ('d', NULL)");

        // checkOperationIds is private and reached by reflection; renaming it or changing its
        // parameters breaks this lookup.
        Method check = CoreActivity.class.getDeclaredMethod("checkOperationIds", Context.class, String[].class);
        check.setAccessible(true);
        check.invoke(activity, context, new String[0]);

        HashMap<String, String>[] rows = db.executeSelect("SELECT CODE, [$operation_id] FROM Orders ORDER BY CODE");
        HashSet<String> ids = new HashSet<>();
        for (HashMap<String, String> row : rows) {
            assertFalse(row.get("CODE"), TextUtils.isEmpty(row.get("$operation_id")));
            ids.add(row.get("$operation_id"));
        }
        // Four distinct ids over four rows: no generated id repeats another or copies op-c.
        assertEquals(4, ids.size());
        // ORDER BY CODE puts c third, so index 2 is the row whose id was already set and must
        // stay.
        assertEquals("op-c", rows[2].get("$operation_id"));
    }
}
