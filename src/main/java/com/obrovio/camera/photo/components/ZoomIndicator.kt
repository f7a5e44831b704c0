/*
 * Shows the zoom indicator while visible is true, with a 500 ms fade-out. Once the zoom value
 * stops changing for 500 ms, it calls onHide so the caller can hide it.
 */
package com.obrovio.camera.photo.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

@Composable
fun ZoomIndicator(
    zoom: Float,
    visible: Boolean,
    maxZoom: Float,
    modifier: Modifier = Modifier,
    onHide: () -> Unit = {}
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        exit = fadeOut(animationSpec = tween(durationMillis = 500)),
        content = zoomIndicatorContent(maxZoom, zoom),
    )
    // Keying on zoom restarts this effect on each zoom change and cancels the pending delay, so
    // onHide runs only after the last change.
    LaunchedEffect(zoom) {
        delay(500) // Durée de la fadeOut animation
        onHide()
    }
}
