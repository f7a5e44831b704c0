/*
 * Enumerates the recorder screen states: Idle, Recording and Decision.
 */
package com.obrovio.camera.video.screens

enum class RecorderState {
    Idle,
    Recording,
    Decision
}
