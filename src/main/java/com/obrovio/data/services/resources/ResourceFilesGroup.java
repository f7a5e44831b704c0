package com.obrovio.data.services.resources;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Content of paths.xml: {@code <ResourceFilesGroup><ResourceFiles><ResourceFile>...</ResourceFile>
 * ...</ResourceFiles></ResourceFilesGroup>}.
 */
public class ResourceFilesGroup extends Serializable {

    ArrayList<ResourceFile> mResourceFiles;

    public ResourceFilesGroup() {
        // A new group starts with an empty list, not null.
        mResourceFiles = new ArrayList<>();
    }

    public ArrayList<ResourceFile> getResourceFiles() {
        return mResourceFiles;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ResourceFilesGroup" : "");
        if (mResourceFiles != null) {
            // All files are written inside one ResourceFiles element.
            writeList(serializer, "ResourceFiles", mResourceFiles);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                if (clearProperty(node.name).equals("ResourceFiles")) {
                    // The list is replaced by what readList builds, one ResourceFile per item; if
                    // ResourceFiles appears twice, the last one wins.
                    mResourceFiles = readList(node, ResourceFile::new);
                }
            }
        }
    }
}
