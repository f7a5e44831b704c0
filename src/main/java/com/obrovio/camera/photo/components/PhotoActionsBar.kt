/*
 * Shows a row of save, discard and, optionally, crop actions for a captured photo, each a
 * clickable icon and label that passes the action back to the caller through a callback. Save
 * builds a File from the Uri's path, falling back to the plain path string. Discard runs after a
 * short delay in a coroutine tied to this composition, and a remembered flag blocks repeat taps
 * until that callback has run.
 */
package com.obrovio.camera.photo.components

import android.net.Uri
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obrovio.cameralib.R
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PhotoActionsBar(
    photoPath: String,
    uri: Uri?,
    allowCrop: Boolean,
    onSave: (File) -> Unit,
    onDiscard: () -> Unit,
    onCrop: () -> Unit
) {
    // This scope is cancelled when the bar leaves the composition, so a discard still waiting in
    // its delay then never reaches onDiscard.
    val scope = rememberCoroutineScope()
    // Kept across recompositions; changing it recomposes the bar, which turns the discard click on
    // or off.
    var disabledDiscard by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.clickable {
                // A non-null uri with a path wins. If uri is null, or its path is null, photoPath
                // is used instead.
                val finalPath = uri?.path ?: photoPath
                Log.d("PhotoActionsBar", "Guardar pulsado, ruta=$finalPath")
                onSave(File(finalPath))
            },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = stringResource(R.string.save),
                modifier = Modifier.size(48.dp),
                tint = Color.White
            )
            Text(text = stringResource(R.string.save), color = Color.White)
        }

        // Discard stays disabled until the delayed discard has run
        Column(
            modifier = Modifier.clickable(enabled = !disabledDiscard) {
                Log.d("PhotoActionsBar", "Descartar pulsado")
                // Set before the coroutine starts, so taps during the 800 ms wait are ignored once
                // the bar recomposes.
                disabledDiscard = true
                scope.launch {
                    delay(800)
                    onDiscard()
                    // Re-enabled only after onDiscard returns. If the scope is cancelled during
                    // the delay, this line never runs.
                    disabledDiscard = false
                }
            },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(R.string.discard),
                modifier = Modifier.size(48.dp),
                tint = Color.White
            )
            Text(text = stringResource(R.string.discard), color = Color.White)
        }

        // When cropping is off the column is left out entirely, so SpaceEvenly spaces just the two
        // remaining actions.
        if (allowCrop) {
            Column(
                modifier = Modifier.clickable {
                    onCrop()
                },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_crop),
                    contentDescription = stringResource(R.string.crop),
                    modifier = Modifier.size(48.dp),
                    tint = Color.White
                )
                Text(text = stringResource(R.string.crop), color = Color.White)
            }
        }
    }
}
