// Stand-in for the RTMP streaming library's encoder error callback.
package com.pedro.encoder

import android.media.MediaCodec
import com.pedro.encoder.utils.CodecUtil

interface EncoderErrorCallback {
    fun onCodecError(mediaCodecErrorType: CodecUtil.CodecTypeError, e: MediaCodec.CodecException)
    fun onEncodeError(codecTypeError: CodecUtil.CodecTypeError, e: IllegalStateException): Boolean
}
