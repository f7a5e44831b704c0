/*
 * Button that drops to half opacity while disabled and returns to full opacity when enabled, then
 * applies the normal enabled state.
 */
package com.obrovio.core

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class CommonButton : AppCompatButton {
    constructor(context: Context) : super(context)
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)

    override fun setEnabled(enabled: Boolean) {
        alpha = if (enabled) 1f else 0.5f
        super.setEnabled(enabled)
    }

}
