package com.obrovio.camera.photo.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A 40 dp ring drawn where the user tapped to focus; callers centre it with an offset. */
@Composable
fun FocusIndicator(modifier: Modifier = Modifier) {
    // The 2 dp border is drawn inside the 40 dp box, so the ring's outer edge is 40 dp across.
    Box(modifier = modifier.size(40.dp).border(2.dp, Color.White, CircleShape))
}
