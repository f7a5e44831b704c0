/*
 * Holds a file as a name plus Base64 text so it can travel as a string: make reads a local file
 * into these two fields, and save decodes the text back into a file under a given directory.
 */
package com.obrovio.core.util.blobs;

import com.obrovio.core.util.FilesUtil;
import com.obrovio.utils.Base64Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataBlob {
    String mName;
    String mData;

    public DataBlob() {
    }

    public DataBlob(String name, String data) {
        this.mName = name;
        this.mData = data;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        this.mData = data;
    }

    /**
     * The target path is the plain concatenation of localPhotoPath and mName, so a name made by
     * make, which keeps its leading slash, needs no trailing slash on the directory.
     */
    public void save(String localPhotoPath) throws IOException {
        InputStream inputStream = Base64Util.base64ToStream(this.mData);
        FilesUtil.saveFile(localPhotoPath.concat(mName), inputStream);
        inputStream.close();
    }

    public void make(String localPhotoName) throws IOException {
        // The slash is kept, so "/sdcard/pics/a.jpg" gives "/a.jpg"; a path with no slash makes
        // lastIndexOf return -1 and substring throw.
        mName = localPhotoName.substring(localPhotoName.lastIndexOf("/"), localPhotoName.length());
        File fileToBase64 = new File(localPhotoName);
        if (fileToBase64.exists()) {
            InputStream inputStream = new FileInputStream(fileToBase64);
            mData = Base64Util.streamToBase64(inputStream);
            inputStream.close();
        } else {
            // A missing file sets empty data instead of throwing, while the name is still set.
            mData = "";
        }
    }
}
