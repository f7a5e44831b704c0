package com.obrovio.core.data;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * An add-on the app can install (e.g. CamScanner), an entry of addons.xml:
 * &lt;Addon&gt;&lt;Name&gt;CamScanner&lt;/Name&gt;&lt;Url&gt;http://.../CamScanner.apk&lt;/Url&gt;&lt;/Addon&gt;
 */
public class Addon extends Serializable {
    String mName;
    String mUrl;

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Names are compared after clearProperty, and any other element is ignored. A
                // missing Name or Url leaves that field null.
                String property = clearProperty(node.name);
                if (property.equals("Name")) {
                    mName = node.value;
                } else if (property.equals("Url")) {
                    mUrl = node.value;
                }
            }
        }
    }
}
