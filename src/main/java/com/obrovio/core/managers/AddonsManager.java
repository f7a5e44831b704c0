package com.obrovio.core.managers;

import com.obrovio.core.data.Addon;
import com.obrovio.core.globals.Path;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The add-ons listed in the data directory's addons.xml (a platform resource):
 * &lt;Addons&gt;&lt;Addon&gt;...&lt;/Addon&gt;...&lt;/Addons&gt;
 */
public class AddonsManager {

    /**
     * Null when addons.xml is missing or lists no add-on with that name.
     */
    public static Addon getAddonByName(String name) {
        Addons addons = new Addons();
        try {
            FilesManager.loadObjectFromFile(Path.getAddonsDir(), addons);
        } catch (IOException e) {
            AMPLogManager.warn(e.getMessage());
        }
        for (Addon addon : addons.mItems) {
            // Case-sensitive; the first add-on with the name wins. The name must not be null.
            if (name.equals(addon.getName())) {
                return addon;
            }
        }
        return null;
    }

    static class Addons extends Serializable {
        ArrayList<Addon> mItems = new ArrayList<>();

        @Override
        public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
            if (nodes != null) {
                for (Serializer.SerializedNode node : nodes) {
                    // Only nodes named Addon become add-ons; others are skipped.
                    if (clearProperty(node.name).equals("Addon")) {
                        Addon addon = new Addon();
                        addon.deserialize(node.children);
                        mItems.add(addon);
                    }
                }
            }
        }
    }
}
