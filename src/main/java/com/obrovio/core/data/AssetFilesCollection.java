package com.obrovio.core.data;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * List of asset paths that AssetFilesManager copies into the data directory, read from
 * assetFilesCollection.xml (and custom_files.xml):
 * &lt;AssetFilesCollection&gt;&lt;File&gt;www/lib/...&lt;/File&gt;...&lt;/AssetFilesCollection&gt;
 */
public class AssetFilesCollection extends Serializable {
    ArrayList<String> mFiles = new ArrayList<>();

    public AssetFilesCollection() {
    }

    public ArrayList<String> getFiles() {
        // This is the live list, so changes made through it change the collection.
        return mFiles;
    }

    /**
     * Appends the files of the other collection that this one does not list yet.
     */
    public void addFiles(AssetFilesCollection collection) {
        if (collection != null && collection.getFiles() != null) {
            for (String file : collection.getFiles()) {
                // Existing entries and their order are kept; only files not yet listed are
                // appended. This is a linear scan for each added file.
                if (!mFiles.contains(file)) mFiles.add(file);
            }
        }
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode sn : nodes) {
                // Values are trimmed, and blank ones are skipped, so " www/a.js " becomes
                // "www/a.js". Duplicates within one file are kept here.
                if (sn.name.equals("File") && sn.value != null && sn.value.trim().length() > 0) {
                    mFiles.add(sn.value.trim());
                }
            }
        }
    }
}
