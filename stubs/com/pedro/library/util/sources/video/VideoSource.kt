// Stand-in for the RTMP streaming library's camera sources: the camera is a device, so while
// streaming a source only holds its camera open and counts a frame at each frame interval.
package com.pedro.library.util.sources.video

import android.util.Size
import com.pedro.encoder.input.video.CameraHelper
import kotlin.concurrent.thread

abstract class VideoSource {
    internal var facing = CameraHelper.Facing.BACK
        private set
    private var ticker: Thread? = null

    /** Switches between the back and the front camera. */
    fun switchCamera() {
        facing = if (facing == CameraHelper.Facing.BACK) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
    }

    /** The sizes of the camera with that facing, empty where there is none. */
    abstract fun getCameraResolutions(facing: CameraHelper.Facing): List<Size>

    protected abstract fun openCamera()
    protected abstract val cameraOpen: Boolean
    protected abstract fun closeCamera()

    /** Opens the camera and calls [onFrame] for each frame it delivers; a camera that can't open delivers none. */
    internal fun start(fps: Int, onFrame: () -> Unit) {
        runCatching { openCamera() }
        ticker = thread(name = "camera-frames", isDaemon = true) {
            try {
                while (true) {
                    Thread.sleep(1000L / fps)
                    if (cameraOpen) onFrame()
                }
            } catch (e: InterruptedException) {
            }
        }
    }

    fun stop() {
        ticker?.interrupt()
        ticker = null
        closeCamera()
    }

    fun release() = stop()
}
