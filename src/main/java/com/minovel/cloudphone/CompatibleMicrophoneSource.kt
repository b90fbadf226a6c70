/*
 * Adapts a MicrophoneManager into an AudioSource. Captured PCM frames flow back through
 * inputPCMData to whichever callback the last start call installed. create must run before start.
 */
package com.minovel.cloudphone

import android.media.MediaRecorder
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.encoder.input.audio.MicrophoneManager
import com.pedro.library.util.sources.audio.AudioSource

internal class CompatibleMicrophoneSource : AudioSource(), GetMicrophoneData {
    /**
     * The manager receives this object as its callback, so its frames come back through
     * inputPCMData.
     */
    private val microphone = MicrophoneManager(this)

    override fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean {
        // Stopping first lets create be called again while capture is running.
        microphone.stop()
        return microphone.createMicrophone(MediaRecorder.AudioSource.MIC, sampleRate, isStereo, echoCanceler, noiseSuppressor)
    }

    override fun start(getMicrophoneData: GetMicrophoneData) {
        this.getMicrophoneData = getMicrophoneData
        // The guard avoids restarting a running capture, while still swapping in the new callback.
        if (!microphone.isRunning) microphone.start()
    }

    override fun stop() {
        // With the callback cleared, any frame that arrives during shutdown is dropped by the
        // null-safe call below.
        getMicrophoneData = null
        microphone.stop()
    }

    override fun isRunning() = microphone.isRunning
    override fun release() = stop()
    override fun getMaxInputSize() = microphone.maxInputSize
    override fun setMaxInputSize(size: Int) {
        microphone.maxInputSize = size
    }

    override fun inputPCMData(frame: Frame) {
        getMicrophoneData?.inputPCMData(frame)
    }
}
