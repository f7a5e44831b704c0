/*
 * Hosts the system photo picker in its own activity and returns the chosen content URIs as its
 * result. onCreate reads the media type, the item limit and the multiselection flag from the
 * intent. It registers either a single-item or a multi-item picker launcher and launches it only
 * on first creation. The shared callback takes persistable read permission on each URI and puts
 * the array under EXTRA_URIS with RESULT_OK, then finishes. An empty selection finishes without
 * setting a result.
 */
package com.obrovio.core.plugins.media

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

class VisualMediaPickerActivity : ComponentActivity()  {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mediaType = intent.getIntExtra(EXTRA_MEDIA_TYPE, 0)

        // Values of 1 or more are used as given, for example 5 stays 5 and 1 stays 1. Zero or a
        // negative value becomes DEFAULT_MAX_ITEMS (100).
        val maxItems = intent.getIntExtra(EXTRA_MAX_ITEMS, DEFAULT_MAX_ITEMS).let {
            when {
                it < 2 -> if (it == 1) 1 else DEFAULT_MAX_ITEMS
                else -> it
            }
        }

        // Both the flag and a limit above 1 are needed, so maxItems 1 always uses the single
        // picker.
        val isMultiSelection = intent.getBooleanExtra(EXTRA_MULTISELECTION, false) && maxItems > 1

        // The launcher is registered during onCreate on every creation, including recreation, so a
        // pending result can be delivered to the new instance.
        val pickVisualMedia = createPickVisualMediaRequest(isMultiSelection, maxItems) { uris ->
            // Persist access to the Uri across reboots
            if (uris.isNotEmpty()) {
                for (uri in uris) {
                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                val intent = Intent()
                intent.putExtra(EXTRA_URIS, uris)

                // With no selection, setResult is skipped and the caller sees the activity's
                // default RESULT_CANCELED.
                setResult(RESULT_OK, intent)
            }

            finish()
        }

        // A restored instance does not launch again, which would otherwise open a second picker
        // over the first.
        if (savedInstanceState == null) {
            launchPhotoPicker(
                pickVisualMedia = pickVisualMedia,
                mediaType = mediaType
            )
        }
    }

    private fun createPickVisualMediaRequest(
        isMultiSelection: Boolean,
        maxItems: Int,
        callback: (Array<Uri>) -> Unit
    ) = when (isMultiSelection) {
        false -> createPickSingleVisualMediaRequest(callback)
        true -> createPickMultipleVisualMediaRequest(maxItems, callback)
    }

    private fun createPickSingleVisualMediaRequest(
        callback: (Array<Uri>) -> Unit
    ) = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.also {
            // A single pick is wrapped in a one-element array and a cancelled pick becomes an
            // empty array, so one callback handles both picker kinds.
            callback( arrayOf(it))
        } ?: run {
            callback(arrayOf())
        }
    }

    private fun createPickMultipleVisualMediaRequest(
        maxItems: Int,
        callback: (Array<Uri>) -> Unit
    ) = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(maxItems)) {
        callback(it.toTypedArray())
    }

    private fun launchPhotoPicker(
        pickVisualMedia: ActivityResultLauncher<PickVisualMediaRequest>,
        mediaType: Int
    ) {
        // Any unrecognised media type, including the default 0, falls back to images and videos.
        when (mediaType) {
            MEDIA_TYPE_IMAGE -> {
                pickVisualMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }

            MEDIA_TYPE_VIDEO -> {
                pickVisualMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
            }
            else -> {
                pickVisualMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            }
        }
    }

    companion object {
        const val MEDIA_TYPE_IMAGE = 1
        const val MEDIA_TYPE_VIDEO = 2

        private const val DEFAULT_MAX_ITEMS = 100

        const val EXTRA_MEDIA_TYPE = "mediaType"
        const val EXTRA_MAX_ITEMS = "maxItems"
        const val EXTRA_MULTISELECTION = "multiSelection"
        const val EXTRA_URIS = "uris"
    }
}
