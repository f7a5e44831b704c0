package com.obrovio.core.data.configuration;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Named server URL of the config.xml list, written as &lt;UrlConfig&gt;&lt;Name/&gt;&lt;Url/&gt;&lt;/UrlConfig&gt;.
 */
public class UrlConfig extends Serializable {
    String mName;
    String mUrl;

    public UrlConfig() {
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public void serialize(Serializer serializer, boolean b) {
        serializer.initData(b ? UrlConfig.class.getSimpleName() : "");
        super.serialize(serializer, b);
        // A null name or url is passed to addProperty as it is.
        serializer.addProperty("Name", mName);
        serializer.addProperty("Url", mUrl);
        serializer.endData(b);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode sn : nodes) {
                // Other element names are ignored. A repeated element overwrites the earlier one,
                // and a missing one leaves its field null.
                if (sn.name.equals("Name")) {
                    mName = sn.value;
                } else if (sn.name.equals("Url")) {
                    mUrl = sn.value;
                }
            }
        }
    }
}
