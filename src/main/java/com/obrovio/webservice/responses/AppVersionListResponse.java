package com.obrovio.webservice.responses;

import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The user's application list, saved to and read from apps.xml:
 * {@code <AppVersionListResponse><AppVersions><ApplicationVersion>...</ApplicationVersion>...</AppVersions></AppVersionListResponse>}.
 */
public class AppVersionListResponse extends Serializable {

    ArrayList<ApplicationVersion> mAppVersions = new ArrayList<>();

    public ArrayList<ApplicationVersion> getAppVersions() {
        return mAppVersions;
    }

    public void setAppVersions(ArrayList<ApplicationVersion> appVersions) {
        mAppVersions = appVersions;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "AppVersionListResponse" : "");
        // false for an element inside something else, true for the apps.xml root.
        super.serialize(serializer, isRootElement);
        // Writes the same AppVersions name that deserialize looks for, so a saved apps.xml reads
        // back.
        writeList(serializer, "AppVersions", mAppVersions);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // Null nodes leave the list as it was before the call.
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                if (clearProperty(node.name).equals("AppVersions")) {
                    // Replaces the list instead of appending to it; when there is no AppVersions
                    // node, the earlier list stays, which is empty on a fresh object.
                    mAppVersions = readList(node, ApplicationVersion::new);
                }
            }
        }
    }
}
