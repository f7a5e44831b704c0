package com.obrovio.camera.photo.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale

/** Content of the zoom indicator: the current ratio against the camera's maximum, e.g. "2.0x / 8.0x". */
fun zoomIndicatorContent(maxZoom: Float, zoom: Float): @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
        text = String.format(Locale.US, "%.1fx / %.1fx", zoom, maxZoom),
        color = Color.White,
        modifier = Modifier
            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}
