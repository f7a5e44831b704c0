package com.obrovio.utils.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obrovio.data.services.entities.Assembly;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.inspector.v2.EntityUpdateInspectorBase;

import org.junit.Test;

import java.util.ArrayList;

public class SerializerTest {

    static final String NS = "http://schemas.datacontract.org/2004/07/Dto";

    /** A container as the request objects write it: nested object, list, null member. */
    static class Request extends Serializable {
        Assembly assembly;
        ArrayList<EntityUpdateInspectorBase> entities = new ArrayList<>();
        String note;

        @Override
        public void serialize(Serializer s, boolean isRoot) {
            // Only the root names its element here. When nested, the caller has already opened it.
            s.initData(isRoot ? "Request" : "");
            // Called after initData, so the namespace set with setNamespace lands on this element
            // as xmlns:s0.
            super.serialize(s, isRoot);
            // getProperty adds this object's prefix, giving s0:Assembly.
            s.initData(getProperty("Assembly"));
            // Declares the s1 prefix that the assembly's own members use.
            s.addAttribute("xmlns:s1", NS);
            // Writes the assembly's members straight into the open s0:Assembly element.
            assembly.serialize(s, false);
            s.endData(true);
            s.initData(getProperty("Entities"));
            for (EntityUpdateInspectorBase e : entities) {
                // As root, each item writes its own unprefixed EntityUpdateInspectorBase element.
                e.serialize(s, true);
            }
            s.endData(true);
            // A null value is written as an i:nil element, not left out.
            s.addProperty(getProperty("Note"), note);
            s.endData(isRoot);
        }

        @Override
        public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
            for (Serializer.SerializedNode n : nodes) {
                // clearProperty drops the prefix, so s0:Assembly matches "Assembly".
                String name = clearProperty(n.name);
                if (name.equals("Assembly")) {
                    assembly = new Assembly();
                    assembly.deserialize(n.children);
                } else if (name.equals("Entities")) {
                    for (Serializer.SerializedNode child : n.children) {
                        EntityUpdateInspectorBase e = new EntityUpdateInspectorBase();
                        // child is the EntityUpdateInspectorBase element; its children are the
                        // members.
                        e.deserialize(child.children);
                        entities.add(e);
                    }
                } else if (name.equals("Note")) {
                    // A nil element reads back as null.
                    note = n.value;
                }
            }
        }
    }

    @Test
    public void xmlRoundTripKeepsOrderEscapingCdataAndNulls() {
        Request request = new Request();
        request.setNamespace("s0", NS);
        // Text with &, < and > and a markup value, to check both escaping and CDATA.
        request.assembly = new Assembly("A&B<1>", "com.x.Provider", "<cfg a=\"1\">x & y</cfg>");
        request.assembly.setNamespace("s1", NS);
        request.entities.add(new EntityUpdateInspectorBase(5, 2, "31/01/2020 10:20:30"));
        request.entities.add(new EntityUpdateInspectorBase(7, 3, null));

        Serializer s = new Serializer();
        request.serialize(s, true);
        String xml = s.toXML();

        String nil = " i:nil=\"true\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"/>";
        // Plain text is escaped, XmlCfgSerialized goes in CDATA, null members become nil elements,
        // and the unset Id is 0.
        assertEquals("<Request xmlns:s0=\"" + NS + "\">"
                + "<s0:Assembly xmlns:s1=\"" + NS + "\">"
                + "<s1:AssemblyName>A&amp;B&lt;1&gt;</s1:AssemblyName>"
                + "<s1:AssemblyPath" + nil
                + "<s1:Class>com.x.Provider</s1:Class>"
                + "<s1:Id>0</s1:Id>"
                + "<s1:Name" + nil
                + "<s1:TipoProveedor" + nil
                + "<s1:XmlCfgSerialized><![CDATA[<cfg a=\"1\">x & y</cfg>]]></s1:XmlCfgSerialized>"
                + "</s0:Assembly>"
                + "<s0:Entities>"
                + "<EntityUpdateInspectorBase><EntityID>5</EntityID><EntityVersionID>2</EntityVersionID>"
                + "<RFV" + nil + "<SynchronizationDate>31/01/2020 10:20:30</SynchronizationDate></EntityUpdateInspectorBase>"
                + "<EntityUpdateInspectorBase><EntityID>7</EntityID><EntityVersionID>3</EntityVersionID>"
                + "<RFV" + nil + "<SynchronizationDate" + nil + "</EntityUpdateInspectorBase>"
                + "</s0:Entities>"
                + "<s0:Note" + nil
                + "</Request>", xml);

        // A data row (EntityRow) writes its values literally, even one that looks like a CDATA
        // section; "$" in column names goes out as _x0024_ and local dates in the .NET form.
        EntityRow row = new EntityRow("Tabla");
        // $ is not allowed in an XML name, hence _x0024_.
        row.addColumn("$PK", "1|a");
        // \r is written as &#13; because XML parsing turns a bare CR into LF.
        row.addColumn("NAME", "<![CDATA[a & b\r\n]]>");
        // Written in the .NET form, 2020-01-31T10:20:30, with no offset.
        row.addColumn("DATE", "31/01/2020 10:20:30");
        // A null column is left out altogether, unlike a null member of Request.
        row.addColumn("EMPTY", null);
        Serializer rowSerializer = new Serializer();
        row.serialize(rowSerializer, true);
        String rowXml = rowSerializer.toXML();
        assertEquals("<Tabla><_x0024_PK>1|a</_x0024_PK><NAME>&lt;![CDATA[a &amp; b&#13;\n]]&gt;</NAME>"
                + "<DATE>2020-01-31T10:20:30</DATE></Tabla>", rowXml);
        // Empties the serializer before it is reused to read.
        rowSerializer.clearData();
        rowSerializer.fromXML(rowXml);
        EntityRow rowBack = new EntityRow();
        rowBack.deserialize(rowSerializer.getPropertyList());
        assertEquals("1|a", rowBack.getColumnValue("$PK"));
        // Both the CR and the CDATA-looking text come back as they were.
        assertEquals("<![CDATA[a & b\r\n]]>", rowBack.getColumnValue("NAME"));

        Serializer reader = new Serializer();
        reader.fromXML(xml);
        Request back = new Request();
        back.deserialize(reader.getPropertyList());
        assertEquals("A&B<1>", back.assembly.getAssemblyName());
        assertEquals("<cfg a=\"1\">x & y</cfg>", back.assembly.getXmlCfg());
        assertNull(back.assembly.getName());
        assertEquals(2, back.entities.size());
        // toString puts id, version id and date in that order: 5, 2 and the date.
        assertEquals("5-2(31/01/2020 10:20:30){}", back.entities.get(0).toString());
        assertNull(back.entities.get(0).getRFV());
        assertEquals(7, back.entities.get(1).getId());
        assertNull(back.entities.get(1).getSynchronizationDate());
        assertNull(back.note);
    }

    @Test
    public void fromJsonBuildsTheFilterGroupNodeTree() {
        Serializer s = new Serializer();
        s.fromJSON("{\"Filters\":[{\"Field\":\"CODE\",\"Value\":\"7\",\"Operator\":\"Igual\"},"
                + "{\"Field\":\"NAME\",\"Value\":null,\"Operator\":\"LIKE\"}],"
                + "\"Group\":{\"Level\":2},\"Enabled\":true}");
        ArrayList<Serializer.SerializedNode> nodes = s.getPropertyList();

        // Top-level keys become nodes in their order: Filters, Group, Enabled.
        assertEquals(3, nodes.size());
        Serializer.SerializedNode filters = nodes.get(0);
        assertEquals("Filters", filters.name);
        assertEquals(2, filters.children.size());
        Serializer.SerializedNode first = filters.children.get(0);
        // Array items are child nodes named after the array.
        assertEquals("Filters", first.name);
        assertEquals("Field", first.children.get(0).name);
        assertEquals("CODE", first.children.get(0).value);
        assertEquals("Igual", first.children.get(2).value);
        // JSON null gives a null value, not the text "null".
        assertNull(filters.children.get(1).children.get(1).value);
        assertEquals("Group", nodes.get(1).name);
        assertEquals("Level", nodes.get(1).children.get(0).name);
        assertEquals("2", nodes.get(1).children.get(0).value);
        // Scalars become string values with no children.
        assertEquals("true", nodes.get(2).value);
        assertEquals(0, nodes.get(2).children.size());
    }
}
