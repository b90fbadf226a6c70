// Stand-in for the RTMP streaming library's codec helper, over android.media.MediaCodecList.
package com.pedro.encoder.utils

import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.EncoderCapabilities
import android.media.MediaCodecList

object CodecUtil {
    enum class CodecType { FIRST_COMPATIBLE_FOUND, SOFTWARE }

    // The stand-in has no encoder that fails, so no error type is ever reported.
    enum class CodecTypeError

    /** The software-only encoders of [mime]; with [cbrPriority], those that support CBR first. */
    fun getAllSoftwareEncoders(mime: String, cbrPriority: Boolean): List<MediaCodecInfo> {
        val encoders = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filter { info ->
            info.isEncoder && info.isSoftwareOnly && info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
        }
        if (!cbrPriority) return encoders
        return encoders.sortedByDescending {
            it.getCapabilitiesForType(mime).encoderCapabilities?.isBitrateModeSupported(EncoderCapabilities.BITRATE_MODE_CBR) == true
        }
    }
}
