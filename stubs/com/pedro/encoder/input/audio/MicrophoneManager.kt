// Stand-in for the RTMP streaming library's microphone capture, over android.media.AudioRecord.
package com.pedro.encoder.input.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import com.pedro.encoder.Frame
import kotlin.concurrent.thread

class MicrophoneManager(private val callback: GetMicrophoneData) {
    private var audioRecord: AudioRecord? = null
    private var effects = emptyList<AudioEffect>()
    private var reader: Thread? = null

    @Volatile
    var isRunning = false
        private set

    /** Bytes handed on in each read. */
    var maxInputSize = 4096

    /** Builds the recorder; false when it does not initialize. */
    fun createMicrophone(audioSource: Int, sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean {
        val channel = if (isStereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val minBuffer = AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuffer <= 0) return false
        val record = runCatching {
            AudioRecord(audioSource, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, maxInputSize) * 2)
        }.getOrNull() ?: return false
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return false
        }
        effects = listOfNotNull(
            if (echoCanceler && AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(record.audioSessionId) else null,
            if (noiseSuppressor && NoiseSuppressor.isAvailable()) NoiseSuppressor.create(record.audioSessionId) else null,
        ).onEach { it.enabled = true }
        audioRecord = record
        return true
    }

    /** Reads on its own thread and hands each read to the callback. */
    fun start() {
        val record = audioRecord ?: return
        record.startRecording()
        isRunning = true
        reader = thread(name = "microphone", isDaemon = true) {
            val buffer = ByteArray(maxInputSize)
            while (isRunning) {
                val read = record.read(buffer, 0, buffer.size)
                if (read < 0) break
                if (read > 0 && isRunning) callback.inputPCMData(Frame(buffer.copyOf(read), 0, read, System.nanoTime() / 1000))
            }
        }
    }

    /** Ends capture and releases the recorder and its effects. */
    fun stop() {
        isRunning = false
        val record = audioRecord ?: return
        audioRecord = null
        runCatching { record.stop() }
        reader?.join(1000)
        reader = null
        record.release()
        effects.forEach { it.release() }
        effects = emptyList()
    }
}
