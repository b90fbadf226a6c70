// Stand-in for the RTMP streaming library's camera source over android.hardware.camera2.
package com.pedro.library.util.sources.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.util.Size
import com.pedro.encoder.input.video.CameraHelper

class Camera2Source(context: Context) : VideoSource() {
    private val manager = context.getSystemService(CameraManager::class.java)

    @Volatile
    private var device: CameraDevice? = null
    @Volatile
    private var closed = true

    override fun getCameraResolutions(facing: CameraHelper.Facing): List<Size> {
        val id = cameraId(facing) ?: return emptyList()
        return manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(SurfaceTexture::class.java).orEmpty().toList()
    }

    /**
     * This only opens the device. Unlike the library's Camera2Source, it creates no capture
     * session, so the camera never streams frames to any surface.
     */
    override fun openCamera() {
        val id = cameraId(facing) ?: return
        closed = false
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                if (closed) camera.close() else device = camera
            }

            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
                device = null
            }

            override fun onError(camera: CameraDevice, error: Int) = onDisconnected(camera)
        }, Handler(Looper.getMainLooper()))
    }

    override val cameraOpen get() = device != null

    override fun closeCamera() {
        closed = true
        device?.close()
        device = null
    }

    private fun cameraId(facing: CameraHelper.Facing): String? {
        val wanted = if (facing == CameraHelper.Facing.FRONT) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        return manager.cameraIdList.firstOrNull { manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == wanted }
    }
}
