package com.obrovio.core.data.configuration;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * One text of a language file: &lt;LanguageParam&gt;&lt;Key/&gt;&lt;Value/&gt;&lt;/LanguageParam&gt;.
 */
public class LanguageParam extends Serializable {
    String mKey;
    String mValue = "";

    public LanguageParam() {
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode sn : nodes) {
                if (sn.name.equals("Key")) {
                    mKey = sn.value;
                } else if (sn.name.equals("Value")) {
                    // The value is never null: it starts as "", and a null value also gives "".
                    // The key stays null when missing, which is how LanguageConfig drops the
                    // entry.
                    mValue = sn.value != null ? sn.value : "";
                }
            }
        }
    }
}
