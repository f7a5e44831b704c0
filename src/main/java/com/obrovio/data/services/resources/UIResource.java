package com.obrovio.data.services.resources;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A resource file as listed by the resource inspectors: its id, its name (which may hold a
 * sub-path with "/") and whether the server has a newer copy to download.
 */
public class UIResource extends Serializable {

    long mId;
    String mName;
    boolean mUpdate;

    public UIResource() {
    }

    public UIResource(long id, String name, boolean update) {
        this.mId = id;
        this.mName = name;
        this.mUpdate = update;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isUpdate() {
        return mUpdate;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "UIResource" : "");
        // Id and Update are always written, even as 0 and false; Name only when not null.
        serializer.addProperty(getProperty("Id"), String.valueOf(mId));
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        serializer.addProperty(getProperty("Update"), String.valueOf(mUpdate));
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Names not matched below are skipped.
                String property = clearProperty(node.name);
                if (property.equals("Id")) {
                    mId = parseLong(node.value);
                } else if (property.equals("Name")) {
                    mName = node.value;
                } else if (property.equals("Update")) {
                    // Only "true", in any case, gives true; null or any other text gives false.
                    mUpdate = Boolean.parseBoolean(node.value);
                }
            }
        }
    }

    /**
     * Package-private so UILanguageResource can reuse it; null, empty or non-numeric text gives 0.
     */
    static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
