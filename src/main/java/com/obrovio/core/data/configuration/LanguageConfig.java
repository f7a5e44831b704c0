package com.obrovio.core.data.configuration;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A language file (lang/&lt;id&gt;/language.xml, or the customer's &lt;id&gt;.xml):
 * <pre>
 * &lt;LanguageConfig&gt;
 *   &lt;Id&gt;1&lt;/Id&gt;&lt;Name&gt;Español&lt;/Name&gt;&lt;Code&gt;es_ES&lt;/Code&gt;
 *   &lt;DateTimeMask/&gt;&lt;DateTimeRegex/&gt;&lt;DecimalSeparator/&gt;&lt;DecimalRegex/&gt;
 *   &lt;Params&gt;&lt;LanguageParam&gt;&lt;Key/&gt;&lt;Value/&gt;&lt;/LanguageParam&gt;...&lt;/Params&gt;
 * &lt;/LanguageConfig&gt;
 * </pre>
 * The id stays -1 until a file with an Id has been read.
 */
public class LanguageConfig extends Serializable {
    /**
     * The other fields stay null when their element is absent.
     */
    long mId = -1;
    String mName;
    String mCode;
    String mDateTimeMask;
    String mDateTimeRegex;
    String mDecimalSeparator;
    String mDecimalRegex;
    ArrayList<LanguageParam> mParams;

    public LanguageConfig() {
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getCode() {
        return mCode;
    }

    public String getDateTimeMask() {
        return mDateTimeMask;
    }

    public String getDateTimeRegex() {
        return mDateTimeRegex;
    }

    public String getDecimalSeparator() {
        return mDecimalSeparator;
    }

    public String getDecimalRegex() {
        return mDecimalRegex;
    }

    public ArrayList<LanguageParam> getParams() {
        return mParams;
    }

    public void setParams(ArrayList<LanguageParam> params) {
        mParams = params;
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode sn : nodes) {
                if (sn.name.equals("Id")) {
                    try {
                        // An unparsable Id resets to -1 even after an earlier valid Id, so -1
                        // always means no usable id.
                        mId = Long.parseLong(sn.value);
                    } catch (NumberFormatException e) {
                        mId = -1;
                    }
                } else if (sn.name.equals("Name")) {
                    mName = sn.value;
                } else if (sn.name.equals("Code")) {
                    mCode = sn.value;
                } else if (sn.name.equals("DateTimeMask")) {
                    mDateTimeMask = sn.value;
                } else if (sn.name.equals("DateTimeRegex")) {
                    mDateTimeRegex = sn.value;
                } else if (sn.name.equals("DecimalSeparator")) {
                    mDecimalSeparator = sn.value;
                } else if (sn.name.equals("DecimalRegex")) {
                    mDecimalRegex = sn.value;
                } else if (sn.name.equals("Params")) {
                    // The list is replaced, not merged. Entries without a Key are dropped, so
                    // every kept param has a non-null key. Duplicate keys are all kept, in file
                    // order.
                    mParams = new ArrayList<>();
                    for (Serializer.SerializedNode item : sn.children) {
                        LanguageParam param = new LanguageParam();
                        param.deserialize(item.children);
                        if (param.getKey() != null) mParams.add(param);
                    }
                }
            }
        }
    }
}
