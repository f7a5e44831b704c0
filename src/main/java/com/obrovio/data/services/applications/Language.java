package com.obrovio.data.services.applications;

import android.graphics.Bitmap;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A language of the platform. The flag image stays on the device: it is neither serialized nor
 * kept in Gson state.
 */
public class Language extends Serializable {

    Identifier mId;
    String mName;
    String mCulture;
    /**
     * Transient, so Gson and Java serialization skip it. Deserialize never sets it, so a language
     * read back has a null image until one is assigned.
     */
    transient Bitmap mImage;

    public Language() {
    }

    public Language(Identifier id, String name, String culture, Bitmap image) {
        this.mId = id;
        this.mName = name;
        this.mCulture = culture;
        this.mImage = image;
    }

    public Identifier getId() {
        return mId;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Written in alphabetical order: Culture, Id, Name. Null fields are omitted. On reading,
        // unknown elements are ignored and a repeated one keeps the last value.
        serializer.initData(isRootElement ? "Language" : "");
        if (mCulture != null)
            serializer.addProperty(getProperty("Culture"), mCulture);
        if (mId != null)
            serializer.addProperty(getProperty("Id"), mId.getString());
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Culture")) {
                    mCulture = node.value;
                } else if (property.equals("Id")) {
                    mId = Identifier.parse(node.value);
                } else if (property.equals("Name")) {
                    mName = node.value;
                }
            }
        }
    }
}
