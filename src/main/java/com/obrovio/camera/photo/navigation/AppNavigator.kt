/*
 * Sets up a two-screen flow between the camera and a preview. A capture on the camera screen sends
 * the photo path and inclination to the preview through the route string. The preview reads them
 * back, and its save reports the file together with the route's inclination to the caller.
 */
package com.obrovio.camera.photo.navigation

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.obrovio.camera.photo.screens.MainScreen
import com.obrovio.camera.photo.screens.PreviewScreen
import com.obrovio.camera.photo.utils.classExists
import java.io.File

@Composable
fun AppNavigator(
    outputImagePath: String,
    cropEnabled: Boolean,
    onSave: (File, Float) -> Unit
) {
    val navController = rememberNavController()

    NavHost(navController = navController, startDestination = "camera") {

        composable(route = "camera") {
            MainScreen(
                outputPath = outputImagePath
            ) { path, inclination ->
                val encodedPath = Uri.encode(path)
                // The path is encoded so that its slashes cannot split the route into extra
                // segments. Crop and inclination are sent as query arguments.
                navController.navigate("preview/$encodedPath?crop=$cropEnabled&inclination=$inclination")
            }
        }

        // Crop and inclination have defaults, so this route still matches when they are missing,
        // but photoPath is required.
        composable(
            route = "preview/{photoPath}?crop={crop}&inclination={inclination}",
            arguments = listOf(
                navArgument("photoPath") { type = NavType.StringType },          // obligatoire
                navArgument("crop") { type = NavType.BoolType; defaultValue = false }, // optionnel
                navArgument("inclination") { type = NavType.FloatType; defaultValue = 0f } // optionnel
            )
        ) { backStackEntry ->

            val photoPath = backStackEntry.arguments!!.getString("photoPath")!!
            val crop = backStackEntry.arguments!!.getBoolean("crop")
            val inclination = backStackEntry.arguments!!.getFloat("inclination")

            val isUCropAvailable = classExists("com.yalantis.ucrop.UCrop")

            PreviewScreen(
                photoPath = Uri.decode(photoPath),
                cropEnabled = crop && isUCropAvailable,
                onFinish = { navController.popBackStack() },
                inclination,
                onSave = { file, _ -> onSave(file, inclination) }
            )
        }
    }
}
