package com.obrovio.camera.video.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale

/** A 40 dp focus ring; the caller places it with an offset centred on the tap. */
@Composable
fun FocusIndicator(modifier: Modifier) {
    // Same ring as the photo screen's FocusIndicator, but here the modifier has no default and
    // must be passed.
    Box(modifier = modifier.size(40.dp).border(2.dp, Color.White, CircleShape))
}

/**
 * The zoom ratio ("2.0x") in the centre of the preview while visible. rotation is a
 * Surface.ROTATION_* value, so the text turns with the device.
 */
@Composable
fun ZoomOverlay(zoomRatio: Float, visible: Boolean, rotation: Int) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
            Text(
                text = String.format(Locale.US, "%.1fx", zoomRatio),
                color = Color.White,
                modifier = Modifier
                    .rotate(rotation * 90f)
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
    }
}
