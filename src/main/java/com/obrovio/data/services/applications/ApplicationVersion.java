package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A version of an application: its identity, layout, data schema, data and action bindings and
 * icon. Saved as {@code <appId>.xml} and in {@code apps.xml}, and kept in the Gson app state.
 */
public class ApplicationVersion extends Serializable {

    Identifier mIdApplication;
    Identifier mIdApplicationVersion;
    String mName;
    String mAlias;
    String mNumber;
    boolean mComplementary;
    boolean mOnline;
    /**
     * Base64 jpg; cleared once saved to disk
     */
    String mIcon;
    AppLayout mLayout;
    SchemaVersion mSchemaVersion;
    ActionBinding mActionBinding;
    DataBinding mDataBinding;

    public ApplicationVersion() {
    }

    public Identifier getIdApplication() {
        return mIdApplication;
    }

    public Identifier getIdApplicationVersion() {
        return mIdApplicationVersion;
    }

    public String getName() {
        return mName;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getNumber() {
        return mNumber;
    }

    /**
     * @return true for an application that is not listed to be opened by itself
     */
    public boolean isComplementary() {
        return mComplementary;
    }

    /**
     * @return true when the application refreshes its data from the server on opening
     */
    public boolean isOnline() {
        return mOnline;
    }

    public String getIcon() {
        return mIcon;
    }

    /**
     * A null icon writes no Icon element and reads back as null.
     */
    public void setIcon(String icon) {
        this.mIcon = icon;
    }

    public AppLayout getLayout() {
        return mLayout;
    }

    public void setLayout(AppLayout layout) {
        this.mLayout = layout;
    }

    public SchemaVersion getSchemaVersion() {
        return mSchemaVersion;
    }

    public void setSchemaVersion(SchemaVersion schemaVersion) {
        this.mSchemaVersion = schemaVersion;
    }

    public ActionBinding getActionBinding() {
        return mActionBinding;
    }

    public void setActionBinding(ActionBinding actionBinding) {
        this.mActionBinding = actionBinding;
    }

    public DataBinding getDataBinding() {
        return mDataBinding;
    }

    public void setDataBinding(DataBinding dataBinding) {
        this.mDataBinding = dataBinding;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ApplicationVersion" : "");
        // Elements are written in alphabetical order of their names, the same order deserialize
        // checks them in. Keep that order when adding a property.
        if (mActionBinding != null) {
            serializer.initData(getProperty("ActionBinding"));
            mActionBinding.serialize(serializer, false);
            serializer.endData(true);
        }
        if (mAlias != null)
            serializer.addProperty(getProperty("Alias"), mAlias);
        // Complementary and Online are always written, as "true" or "false", even when they hold
        // the default false.
        serializer.addProperty(getProperty("Complementary"), String.valueOf(mComplementary));
        if (mDataBinding != null) {
            serializer.initData(getProperty("DataBinding"));
            mDataBinding.serialize(serializer, false);
            serializer.endData(true);
        }
        if (mIcon != null)
            serializer.addProperty(getProperty("Icon"), mIcon);
        if (mIdApplication != null)
            serializer.addProperty(getProperty("IdApplication"), mIdApplication.getString());
        if (mIdApplicationVersion != null)
            serializer.addProperty(getProperty("IdApplicationVersion"), mIdApplicationVersion.getString());
        if (mLayout != null) {
            serializer.initData(getProperty("Layout"));
            mLayout.serialize(serializer, false);
            serializer.endData(true);
        }
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        if (mNumber != null)
            serializer.addProperty(getProperty("Number"), mNumber);
        serializer.addProperty(getProperty("Online"), String.valueOf(mOnline));
        if (mSchemaVersion != null) {
            serializer.initData(getProperty("SchemaVersion"));
            mSchemaVersion.serialize(serializer, false);
            serializer.endData(true);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Unknown element names are ignored, and a repeated element overwrites the earlier
                // value.
                String property = clearProperty(node.name);
                if (property.equals("ActionBinding")) {
                    mActionBinding = new ActionBinding();
                    // Each nested part is built fresh from its element's children. A part that is
                    // absent stays null, unlike the lists inside the nested classes, which start
                    // empty.
                    mActionBinding.deserialize(node.children);
                } else if (property.equals("Alias")) {
                    mAlias = node.value;
                } else if (property.equals("Complementary")) {
                    // parseBoolean gives true only for "true" in any letter case. A missing or
                    // different value gives false, the same as the default.
                    mComplementary = Boolean.parseBoolean(node.value);
                } else if (property.equals("DataBinding")) {
                    mDataBinding = new DataBinding();
                    mDataBinding.deserialize(node.children);
                } else if (property.equals("Icon")) {
                    mIcon = node.value;
                } else if (property.equals("IdApplication")) {
                    mIdApplication = Identifier.parse(node.value);
                } else if (property.equals("IdApplicationVersion")) {
                    mIdApplicationVersion = Identifier.parse(node.value);
                } else if (property.equals("Layout")) {
                    mLayout = new AppLayout();
                    mLayout.deserialize(node.children);
                } else if (property.equals("Name")) {
                    mName = node.value;
                } else if (property.equals("Number")) {
                    mNumber = node.value;
                } else if (property.equals("Online")) {
                    mOnline = Boolean.parseBoolean(node.value);
                } else if (property.equals("SchemaVersion")) {
                    mSchemaVersion = new SchemaVersion();
                    mSchemaVersion.deserialize(node.children);
                }
            }
        }
    }
}
