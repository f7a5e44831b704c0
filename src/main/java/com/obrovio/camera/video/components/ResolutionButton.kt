/*
 * Shows a dropdown for choosing a CameraX video Quality. A clickable row shows the localized
 * resolution label with the current quality. Tapping the row sets a remembered expanded flag,
 * which opens a focusable popup listing the supported qualities. Picking an entry reports it
 * through onQualitySelected and closes the popup. Nothing here stores the choice, so the caller
 * must pass the new value back as selectedQuality.
 */
package com.obrovio.camera.video.components

import androidx.camera.video.Quality
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.obrovio.cameralib.R

@Composable
fun ResolutionButton(
    supportedQualities: List<Quality>,
    selectedQuality: Quality,
    onQualitySelected: (Quality) -> Unit,
    enabled: Boolean
) {
    // These labels are fixed strings, not resources, and the map is rebuilt on each recomposition;
    // any quality missing from it falls back to its toString text.
    val qualityLabels = mapOf(
        Quality.SD to "SD",
        Quality.HD to "HD (720p)",
        Quality.FHD to "FHD (1080p)",
        Quality.UHD to "UHD (4K)",
        Quality.LOWEST to "Más baja",
        Quality.HIGHEST to "Más alta"
    )

    // remember keeps the open or closed state across recompositions, and the menu starts closed.
    val expanded = remember { mutableStateOf(false) }

    Box(Modifier.wrapContentSize(Alignment.TopStart)) {
        // When enabled is false the row ignores taps, so the menu cannot open, and the text and
        // icon turn gray.
        Row(
            modifier = Modifier
                .clickable(enabled = enabled) { expanded.value = true }
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Texto + ícono del botón con valor seleccionado
            Text(
                stringResource(R.string.Resolution) + ": " + (qualityLabels[selectedQuality] ?: selectedQuality),
                color = if (enabled) Color.White else Color.Gray
            )
            // The icon has no content description, so accessibility services read only the text.
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (enabled) Color.White else Color.Gray
            )
        }

        // The popup stays in the composition only while the flag is true.
        if (expanded.value) {
            // IntOffset is in pixels, so the popup sits 500 px left of and 50 px above the box's
            // top-start corner. Because the popup is focusable, dismiss events clear the flag.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(-500, -50),
                onDismissRequest = { expanded.value = false },
                properties = PopupProperties(focusable = true)
            ) {
                Column(
                    Modifier
                        .background(Color.Transparent)
                        .padding(8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Entries follow the order of supportedQualities; an empty list gives an empty
                    // popup.
                    supportedQualities.forEach { quality ->
                        val label = qualityLabels[quality] ?: quality.toString()
                        Text(
                            text = label,
                            modifier = Modifier
                                .clickable {
                                    // The callback runs before the menu closes.
                                    onQualitySelected(quality)
                                    expanded.value = false
                                }
                                .padding(8.dp),
                            color = Color.White
                        )
                    }
                }
            }
        }
    }
}
