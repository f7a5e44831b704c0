package com.obrovio.data.services.resources;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * One entry of paths.xml: the logical resource name, and for the listed platforms the directory
 * and real file name it is stored under. Platforms is a list of names, one "string" element each.
 */
public class ResourceFile extends Serializable {

    String mDirectory;
    ArrayList<String> mPlatforms;
    String mRealName;
    String mResourceName;

    /**
     * A new object starts with an empty platform list, not null.
     */
    public ResourceFile() {
        mPlatforms = new ArrayList<>();
    }

    /**
     * This returns the held list itself, so changes made through it change what is written.
     */
    public ArrayList<String> getPlatforms() {
        return mPlatforms;
    }

    public String getResourceName() {
        return mResourceName;
    }

    public String getDirectory() {
        return mDirectory;
    }

    public String getRealName() {
        return mRealName;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ResourceFile" : "");
        if (mDirectory != null)
            serializer.addProperty(getProperty("Directory"), mDirectory);
        if (mPlatforms != null) {
            // Platforms is written as its own element with one child per entry; endData(true)
            // pairs with this named initData.
            serializer.initData(getProperty("Platforms"));
            for (String platform : mPlatforms) {
                // The child name is the literal "string", not passed through getProperty.
                serializer.addProperty("string", platform);
            }
            serializer.endData(true);
        }
        if (mRealName != null)
            serializer.addProperty(getProperty("RealName"), mRealName);
        if (mResourceName != null)
            serializer.addProperty(getProperty("ResourceName"), mResourceName);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Directory")) {
                    mDirectory = node.value;
                } else if (property.equals("Platforms")) {
                    // The list is replaced, not appended to, and each child's value is taken
                    // whatever the child's name.
                    mPlatforms = new ArrayList<>();
                    for (Serializer.SerializedNode item : node.children) {
                        mPlatforms.add(item.value);
                    }
                } else if (property.equals("RealName")) {
                    mRealName = node.value;
                } else if (property.equals("ResourceName")) {
                    mResourceName = node.value;
                }
            }
        }
    }
}
