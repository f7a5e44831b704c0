package com.obrovio.data.services.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.google.gson.Gson;
import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EntityVersionTest {

    private static String toXml(EntityVersion entityVersion) {
        Serializer serializer = new Serializer();
        entityVersion.serialize(serializer, true);
        return serializer.toXML();
    }

    @Test
    public void entityVersionSurvivesXmlGsonAndClone() {
        EntityVersion original = new EntityVersion();
        original.setName("Orders");
        ArrayList<FieldVersion> columns = new ArrayList<>();
        columns.add(new FieldVersion(Identifier.Int(12), "Code", "Code", "STRING", Identifier.Int(3),
                2, true, false, true, 20, 0, false, "", null, "ReadWrite"));
        // 5000000000 is above Integer.MAX_VALUE (2147483647), so this identifier only fits in a
        // long.
        columns.add(new FieldVersion(Identifier.Long(5000000000L), "Qty", "Qty", "INTEGER",
                Identifier.Int(3), 6, false, true, false, 0, 0, false, "", "0", "ReadWrite"));
        original.setColumns(columns);
        Entity entity = new Entity("Orders");
        EntityRow first = new EntityRow("Orders");
        // "&" here and "<" and ">" below must be escaped in the XML and come back unchanged.
        first.addColumn("Code", "A&1");
        first.addColumn("$PK", "7");
        EntityRow second = new EntityRow("Orders");
        second.addColumn("Code", "B<2>");
        // Qty is added as an int, and it is expected back as the string "4".
        second.addColumn("Qty", 4);
        entity.addRow(first);
        entity.addRow(second);
        original.setXmlDataSerialized(new DataSerialized(entity));
        original.setXmlRowState(new ArrayList<>(Arrays.asList("Added", "Modified")));

        // XML out and back in gives the same object (same XML again, same rows and fields)
        String xml = toXml(original);
        Serializer reader = new Serializer();
        reader.fromXML(xml);
        EntityVersion read = new EntityVersion();
        read.deserialize(reader.getPropertyList());
        // Serializing the read copy again must give the same XML, so nothing is lost on the way
        // in.
        assertEquals(xml, toXml(read));
        assertEquals("Orders", read.getName());
        assertEquals(2, read.getRowsCount());
        assertEquals("A&1", read.getRows().get(0).getColumnValue("Code"));
        assertEquals("7", read.getRows().get(0).getColumnValue("$PK"));
        assertEquals("B<2>", read.getRows().get(1).getColumnValue("Code"));
        assertEquals("4", read.getRows().get(1).getColumnValue("Qty"));
        assertEquals(Arrays.asList("Added", "Modified"), read.getXmlRowState());
        assertEquals(12, read.getColumnByName("Code").getIdField().getValue());
        assertEquals(true, read.getColumnByName("Code").isPK());
        assertEquals(20, read.getColumnByName("Code").getLongitud());
        assertEquals(6, read.getColumnByName("Qty").getChannel());
        assertEquals("0", read.getColumnByName("Qty").getDefaultValue());

        // clone copies rows and row states: changing the copy leaves the original as it was
        EntityVersion copy = original.clone();
        // Every change below is made on the copy. The original's XML must remain exactly as
        // before.
        assertNotSame(original.getRows(), copy.getRows());
        copy.getRows().get(0).setColumnValue("Code", "changed");
        copy.getRows().get(1).deleteColumn("Qty");
        copy.getXmlRowState().set(0, "Deleted");
        copy.clearRows();
        copy.getXmlRowState().clear();
        assertEquals(xml, toXml(original));

        // Gson (app state) keeps identifiers typed: "12", not "12.0"
        EntityVersion restored = new Gson().fromJson(new Gson().toJson(original), EntityVersion.class);
        assertEquals("12", restored.getColumnByName("Code").getIdField().getValue().toString());
        // The long identifier stays "5000000000", not "5.0E9".
        assertEquals("5000000000", restored.getColumnByName("Qty").getIdField().getValue().toString());
        assertEquals(xml, toXml(restored));
    }
}
