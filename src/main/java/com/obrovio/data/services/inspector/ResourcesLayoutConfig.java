package com.obrovio.data.services.inspector;

import com.obrovio.data.services.applications.AMPlusVersion;
import com.obrovio.data.services.applications.Language;
import com.obrovio.data.services.applications.Platform;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Device description used by the server to pick the layout resources: platform version, language,
 * platform and screen size in pixels.
 */
public class ResourcesLayoutConfig extends Serializable {

    AMPlusVersion mAmpVersion;
    Language mLang;
    Platform mPlatform;
    /**
     * Sizes stay 0 until set, and 0 is still written.
     */
    int mMinWidth;
    int mMinHeight;

    public ResourcesLayoutConfig() {
    }

    public void setAmpVersion(AMPlusVersion ampVersion) {
        this.mAmpVersion = ampVersion;
    }

    public void setLang(Language lang) {
        this.mLang = lang;
    }

    public void setPlatform(Platform platform) {
        this.mPlatform = platform;
    }

    public void setMinWidth(int minWidth) {
        this.mMinWidth = minWidth;
    }

    public void setMinHeight(int minHeight) {
        this.mMinHeight = minHeight;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ResourcesLayoutConfig" : "");
        // A null object is left out entirely; the two sizes are always written.
        if (mAmpVersion != null) {
            serializer.initData(getProperty("AmpVersion"));
            mAmpVersion.serialize(serializer, false);
            serializer.endData(true);
        }
        if (mLang != null) {
            serializer.initData(getProperty("Lang"));
            mLang.serialize(serializer, false);
            serializer.endData(true);
        }
        // MinHeight is written before MinWidth, then Platform.
        serializer.addProperty(getProperty("MinHeight"), String.valueOf(mMinHeight));
        serializer.addProperty(getProperty("MinWidth"), String.valueOf(mMinWidth));
        if (mPlatform != null) {
            serializer.initData(getProperty("Platform"));
            mPlatform.serialize(serializer, false);
            serializer.endData(true);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // Members missing from the nodes keep their current values.
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                // A bad number skips only that node; the loop goes on with the rest.
                try {
                    if (property.equals("AmpVersion")) {
                        // A new object per node, so a repeated node replaces the earlier one.
                        mAmpVersion = new AMPlusVersion();
                        mAmpVersion.deserialize(node.children);
                    } else if (property.equals("Lang")) {
                        mLang = new Language();
                        mLang.deserialize(node.children);
                    } else if (property.equals("MinHeight")) {
                        // Integer.parseInt throws on null, on empty text and on values outside the
                        // int range, e.g. "4294967296".
                        mMinHeight = Integer.parseInt(node.value);
                    } else if (property.equals("MinWidth")) {
                        mMinWidth = Integer.parseInt(node.value);
                    } else if (property.equals("Platform")) {
                        mPlatform = new Platform();
                        mPlatform.deserialize(node.children);
                    }
                } catch (NumberFormatException e) {
                    // A missing or non-numeric size keeps its current value.
                }
            }
        }
    }
}
