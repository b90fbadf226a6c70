// Stand-in for the RTMP streaming library's camera source over android.hardware.Camera.
package com.pedro.library.util.sources.video

import android.content.Context
import android.hardware.Camera
import android.util.Size
import com.pedro.encoder.input.video.CameraHelper

@Suppress("DEPRECATION")
class Camera1Source(context: Context) : VideoSource() {
    @Volatile
    private var camera: Camera? = null

    override fun getCameraResolutions(facing: CameraHelper.Facing): List<Size> {
        val id = cameraId(facing) ?: return emptyList()
        val camera = Camera.open(id)
        try {
            return camera.parameters.supportedPreviewSizes.orEmpty().map { Size(it.width, it.height) }
        } finally {
            camera.release()
        }
    }

    /**
     * This only opens the camera. Unlike the library's Camera1Source, it starts no preview, so no
     * frames are ever captured.
     */
    override fun openCamera() {
        camera = cameraId(facing)?.let(Camera::open)
    }

    override val cameraOpen get() = camera != null

    override fun closeCamera() {
        camera?.release()
        camera = null
    }

    private fun cameraId(facing: CameraHelper.Facing): Int? {
        val wanted = if (facing == CameraHelper.Facing.FRONT) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        return (0 until Camera.getNumberOfCameras()).firstOrNull { id ->
            Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }.facing == wanted
        }
    }
}
