// Stand-in for the RTMP streaming library's camera helper: only the facing is used.
package com.pedro.encoder.input.video

object CameraHelper {
    enum class Facing { BACK, FRONT }
}
