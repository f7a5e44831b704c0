package com.obrovio.camera.photo.utils

/** True when the named class is on the class path (optional libraries such as UCrop). */
fun classExists(name: String): Boolean = runCatching { Class.forName(name) }.isSuccess
