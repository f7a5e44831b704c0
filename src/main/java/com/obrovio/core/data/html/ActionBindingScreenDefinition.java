package com.obrovio.core.data.html;

import java.util.HashMap;

/**
 * Binding of a control's event to a JavaScript method of the page, with its parameters.
 */
public class ActionBindingScreenDefinition {
    String controlName = "";
    String eventName = "";
    String methodName = "";
    HashMap<String, Object> params = new HashMap<>();

    public ActionBindingScreenDefinition(String controlName, String eventName, String methodName, HashMap<String, Object> params) {
        this.controlName = controlName;
        this.eventName = eventName;
        this.methodName = methodName;
        // The map is kept as given, not copied, so the caller's later changes to it show here too.
        this.params = params;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }
}
