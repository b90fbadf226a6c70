// Stand-in for the RTMP streaming library's microphone data callback.
package com.pedro.encoder.input.audio

import com.pedro.encoder.Frame

interface GetMicrophoneData {
    fun inputPCMData(frame: Frame)
}
