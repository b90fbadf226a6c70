// Stand-in for the RTMP streaming library's audio sources.
package com.pedro.library.util.sources.audio

import com.pedro.encoder.input.audio.GetMicrophoneData

abstract class AudioSource {
    protected var getMicrophoneData: GetMicrophoneData? = null

    abstract fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean
    abstract fun start(getMicrophoneData: GetMicrophoneData)
    abstract fun stop()
    abstract fun isRunning(): Boolean
    abstract fun release()
    abstract fun getMaxInputSize(): Int
    abstract fun setMaxInputSize(size: Int)
}

/** An audio source that captures nothing. */
class NoAudioSource : AudioSource() {
    private var running = false

    override fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean) = true
    override fun start(getMicrophoneData: GetMicrophoneData) {
        running = true
    }

    override fun stop() {
        running = false
    }

    override fun isRunning() = running
    override fun release() = stop()
    override fun getMaxInputSize() = 0
    override fun setMaxInputSize(size: Int) = Unit
}
