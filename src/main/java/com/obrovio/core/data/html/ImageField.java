package com.obrovio.core.data.html;

/**
 * Image of a ScreenDefinition; src is the path of the picture file (a BINARY column's value).
 */
public class ImageField extends BaseField {
    /**
     * Starts as "", so a field without a picture reads empty, not null.
     */
    String src = "";

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }
}
