package com.obrovio.core.activities.hover;

import android.content.Context;
import android.widget.TextView;

import io.mattcarroll.hover.Content;

/**
 * Content of the hover menu section: a screen showing a single message.
 */
public class HoverMenuScreen extends TextView implements Content {

    /**
     * The view itself is the hover content, showing message as plain text.
     */
    public HoverMenuScreen(Context context, String message) {
        super(context);
        setText(message);
    }
}
