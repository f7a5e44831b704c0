/*
 * Describes a provider entry (assembly name, path, class name, XML configuration, display name,
 * provider type and id) and converts it to and from the serializer's node form. serialize writes
 * fixed property names through getProperty, and deserialize matches the same names after
 * clearProperty, so renaming a property on one side requires the same change on the other.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class Assembly extends Serializable {
    /**
     * String values meant for mTipoProveedor; setTipoProveedor accepts any string, so nothing
     * enforces them.
     */
    public class TipoProveedor {
        public static final String External = "Externo";
        public static final String Internal = "Interno";
    }

    String mAssemblyName;
    String mAssemblyPath;
    String mClass;
    String mXmlCfg;
    String mName;
    String mTipoProveedor;
    /**
     * Has no getter or setter: it is filled only by deserialize and stays 0 otherwise.
     */
    long mId;

    public Assembly() {
    }

    public Assembly(String assemblyName, String className, String configXml) {
        this.mAssemblyName = assemblyName;
        this.mClass = className;
        this.mXmlCfg = configXml;
    }

    public String getAssemblyName() {
        return mAssemblyName;
    }

    public void setAssemblyName(String assemblyName) {
        this.mAssemblyName = assemblyName;
    }

    /**
     * The trailing underscore avoids a clash with Object.getClass(), which is final and cannot be
     * overridden.
     */
    public String getClass_() {
        return mClass;
    }

    public void setClass(String className) {
        this.mClass = className;
    }

    public String getXmlCfg() {
        return mXmlCfg;
    }

    public void setXmlCfg(String configXml) {
        this.mXmlCfg = configXml;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getTipoProveedor() {
        return mTipoProveedor;
    }

    public void setTipoProveedor(String tipoProveedor) {
        mTipoProveedor = tipoProveedor;
    }

    public String getAssemblyPath() {
        return mAssemblyPath;
    }

    public void setAssemblyPath(String mAssemblyPath) {
        this.mAssemblyPath = mAssemblyPath;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // The "Assembly" element name is used only for a root element; a nested one passes an
        // empty name.
        serializer.initData(isRootElement ? "Assembly" : "");
        serializer.addProperty(getProperty("AssemblyName"), this.mAssemblyName);
        serializer.addProperty(getProperty("AssemblyPath"), this.mAssemblyPath);
        serializer.addProperty(getProperty("Class"), this.mClass);
        // Id is always written, as "0" when it was never deserialized.
        serializer.addProperty(getProperty("Id"), String.valueOf(this.mId));
        serializer.addProperty(getProperty("Name"), this.mName);
        serializer.addProperty(getProperty("TipoProveedor"), this.mTipoProveedor);
        // A null configuration leaves the property out entirely, while the other null fields are
        // still passed to addProperty.
        if (this.mXmlCfg != null) {
            StringBuilder xmlConfigSerialized = new StringBuilder(this.mXmlCfg);
            // Wraps the text in CDATA unless it already has the marker, so "<cfg/>" becomes
            // "<![CDATA[<cfg/>]]>" and a value that is already wrapped is not wrapped a second
            // time.
            if (!this.mXmlCfg.contains("![CDATA[")) {
                xmlConfigSerialized.insert(0, "<![CDATA[");
                xmlConfigSerialized.append("]]>");
            }
            serializer.addProperty(getProperty("XmlCfgSerialized"), xmlConfigSerialized.toString());
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> serializedData) {
        if (serializedData != null) {
            // Node names that match none of the branches are ignored, and a repeated name keeps
            // its last value.
            for (Serializer.SerializedNode node : serializedData) {
                String property = clearProperty(node.name);
                if (property.equals("AssemblyName")) {
                    mAssemblyName = node.value;
                } else if (property.equals("Class")) {
                    mClass = node.value;
                } else if (property.equals("XmlCfgSerialized")) {
                    // The value is stored as read; if it still carries its CDATA wrapper, the
                    // marker check in serialize prevents a second wrap.
                    this.mXmlCfg = node.value;
                } else if (property.equals("AssemblyPath")) {
                    this.mAssemblyPath = node.value;
                } else if (property.equals("Name")) {
                    this.mName = node.value;
                } else if (property.equals("TipoProveedor")) {
                    this.mTipoProveedor = node.value;
                } else if (property.equals("Id")) {
                    // Long.parseLong throws NumberFormatException on an empty or non-numeric
                    // value, which stops the loop and leaves the remaining nodes unread.
                    this.mId = Long.parseLong(node.value);
                }
            }
        }
    }
}
