/*
 * Carries the description of one screen: where and how it was requested, its locale, platform and
 * orientation, action and permission bindings, per-key validation maps, and its Components. Apart
 * from getId, every accessor reads or writes its field directly. Arrays and maps are stored and
 * returned as the same references, so a caller's changes show up here.
 */
package com.obrovio.core.data.html;

import java.util.HashMap;

public class ScreenDefinition {
    /**
     * These defaults give a no-argument instance empty strings, an empty bindings array, empty
     * maps and a fresh Components. Readers therefore need no null checks unless a setter or the
     * full constructor passes null. Only platform has no initializer, so it starts at 0.
     */
    String status = "";
    String requestedfrom = "";
    String media = "";
    String locale = "";
    String id = "";
    String parent = "";
    int platform;
    String orientation = "";
    ActionBindingScreenDefinition[] actionsBinding = new ActionBindingScreenDefinition[0];
    HashMap<String, String[]> permisionsBinding = new HashMap<>();
    /**
     * A two-level map in which each outer key owns an inner map from string to an untyped value.
     */
    HashMap<String, HashMap<String, Object>> validation = new HashMap<String, HashMap<String, Object>>();
    Components components = new Components();

    public ScreenDefinition() { }

    public ScreenDefinition(String status, String requestedfrom, String media, String locale, String id, String parent, int platform, String orientation, ActionBindingScreenDefinition[] actionsBinding, HashMap<String, String[]> permisionsBinding, HashMap<String, HashMap<String, Object>> validation, Components components) {
        this.status = status;
        this.requestedfrom = requestedfrom;
        this.media = media;
        this.locale = locale;
        this.id = id;
        this.parent = parent;
        this.orientation = orientation;
        this.actionsBinding = actionsBinding;
        this.permisionsBinding = permisionsBinding;
        this.validation = validation;
        this.components = components;
        this.platform = platform;
    }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getRequestedfrom() { return requestedfrom; }
    public void setRequestedfrom(String requestedfrom) { this.requestedfrom = requestedfrom; }

    public String getMedia() { return media; }
    public void setMedia(String media) { this.media = media; }

    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale;}

    /**
     * Strips one leading "page-id-", so "page-id-42" reads as "42", while other ids come back
     * unchanged; setId keeps the raw form. id must be non-null here, because startsWith is called
     * on it. The prefix holds no regex metacharacters, so replaceFirst matches it literally, and
     * the startsWith check makes that first match the leading one.
     */
    public String getId() {
        if (id.startsWith("page-id-")) {
            String pages = "page-id-";
            return id.replaceFirst(pages, "");
        }
        return id;
    }
    public void setId(String id) { this.id = id; }

    public String getParent() { return parent; }
    public void setParent(String parent) { this.parent = parent; }

    public int getPlatform() { return platform; }
    public void setPlatform(int platform) { this.platform = platform; }

    public String getOrientation() { return orientation; }
    public void setOrientation(String orientation) { this.orientation = orientation;}

    public ActionBindingScreenDefinition[] getActionsBinding() { return actionsBinding; }
    public void setActionsBinding(ActionBindingScreenDefinition[] actionsBinding) { this.actionsBinding = actionsBinding;}

    public HashMap<String, String[]> getPermisionsBinding() { return permisionsBinding; }
    public void setPermisionsBinding(HashMap<String, String[]> permisionsBinding) { this.permisionsBinding = permisionsBinding;}

    public HashMap<String, HashMap<String, Object>> getValidation() { return validation; }
    public void setValidation(HashMap<String, HashMap<String, Object>> validation) { this.validation = validation;}

    public Components getComponents() { return components; }
    public void setComponents(Components components) {this.components = components;}
}
