package com.obrovio.sqliteprovider.connectors;

import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;

import com.obrovio.data.services.Identifier;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntitiesConnectorTest {

    @Test
    public void entityRowsAreStoredFilteredAndUpdated() {
        File db = new File(ApplicationProvider.getApplicationContext().getFilesDir(), "entities.s3db");
        EntitiesConnector connector = new EntitiesConnector("device-key");
        connector.open(db.getPath());

        EntityVersion orders = newEntity();
        connector.createEntity(orders);
        Entity entity = new Entity("Orders");
        entity.addRow(row("1", "A", "5"));
        entity.addRow(row("2", "B", "12"));
        orders.setXmlDataSerialized(new DataSerialized(entity));
        orders.setXmlRowState(new ArrayList<>(Arrays.asList("Added", "Added")));
        connector.insertEntity(orders, EntitiesConnector.ActionOperation.INSERT, true);

        // QTY is an INTEGER field, so it is compared as a number: "5" is not above "10".
        EntityVersion query = newEntity();
        FilterGroup filter = new FilterGroup();
        filter.getFilters().add(new Filter("QTY", "10", "Mayor"));
        connector.getDataEntity(query, filter);
        ArrayList<EntityRow> found = query.getXmlDataSerialized().getEntity().getRows();
        assertEquals(1, found.size());
        assertEquals("B", found.get(0).getColumnValue("CODE"));
        assertEquals("I", found.get(0).getColumnValue("$action_operation"));

        HashMap<String, String> values = new HashMap<>();
        values.put("QTY", "20");
        HashMap<String, String> conditions = new HashMap<>();
        conditions.put("$PK", "1");
        assertEquals(1, connector.update("Orders", values, conditions, true));
        HashMap<String, String>[] rows = connector.getData("Orders", null, conditions);
        assertEquals(1, rows.length);
        assertEquals("20", rows[0].get("QTY"));
        assertEquals(2, connector.getRowsCount("Orders"));
        connector.close();
    }

    @Test
    public void aBinaryColumnWithoutValueIsStoredEmpty() {
        File db = new File(ApplicationProvider.getApplicationContext().getFilesDir(), "entities.s3db");
        EntitiesConnector connector = new EntitiesConnector("device-key");
        connector.open(db.getPath());

        EntityVersion orders = newEntity();
        orders.getColumns().add(field("PHOTO", "BINARY", false));
        connector.createEntity(orders);
        // A new row: no $PK yet, and no photo taken
        EntityRow row = new EntityRow("Orders");
        row.addColumn("CODE", "A");
        row.addColumn("PHOTO", null);
        Entity entity = new Entity("Orders");
        entity.addRow(row);
        orders.setXmlDataSerialized(new DataSerialized(entity));
        orders.setXmlRowState(new ArrayList<>(Arrays.asList("Added")));
        connector.insertEntity(orders, EntitiesConnector.ActionOperation.INSERT, true);

        HashMap<String, String> conditions = new HashMap<>();
        conditions.put("CODE", "A");
        HashMap<String, String>[] rows = connector.getData("Orders", null, conditions);
        assertEquals(1, rows.length);
        assertEquals("", rows[0].get("PHOTO"));
        connector.close();
    }

    private static EntityVersion newEntity() {
        EntityVersion version = new EntityVersion();
        version.setName("Orders");
        version.setColumns(new ArrayList<>(Arrays.asList(field("CODE", "STRING", true), field("QTY", "INTEGER", false))));
        return version;
    }

    private static FieldVersion field(String name, String type, boolean pk) {
        return new FieldVersion(Identifier.Int(0), name, name, type, Identifier.Int(0), 1, pk, pk, pk, 10, 0, false, "", "", "ReadWrite");
    }

    private static EntityRow row(String pk, String code, String qty) {
        EntityRow row = new EntityRow("Orders");
        row.addColumn("$PK", pk);
        row.addColumn("CODE", code);
        row.addColumn("QTY", qty);
        return row;
    }
}
