// Stand-in for the RTMP streaming library's publisher. A full RTMP publisher and its encoders would
// outgrow their callers: this one connects over TCP to the URL's host and port and sends, through
// the StreamClient's queue, the captured audio and stand-in video bytes at the set bitrate and fps.
package com.pedro.library.rtmp

import android.content.Context
import android.media.MediaFormat
import com.pedro.common.ConnectChecker
import com.pedro.encoder.EncoderErrorCallback
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.encoder.utils.CodecUtil
import com.pedro.library.util.sources.audio.AudioSource
import com.pedro.library.util.sources.video.VideoSource
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class RtmpStream(
    context: Context,
    private val connectChecker: ConnectChecker,
    private val videoSource: VideoSource,
    private val audioSource: AudioSource,
) : GetMicrophoneData {
    val streamClient = StreamClient()
    private var videoCodecType = CodecUtil.CodecType.FIRST_COMPATIBLE_FOUND
    private var fps = 30
    @Volatile
    private var videoBitrate = 0
    private var fpsListener: ((Int) -> Unit)? = null
    @Volatile
    private var running = false
    @Volatile
    private var socket: Socket? = null
    private val frames = AtomicInteger()
    private val bytesWritten = AtomicLong()

    fun forceCodecType(videoCodecType: CodecUtil.CodecType, audioCodecType: CodecUtil.CodecType) {
        this.videoCodecType = videoCodecType
    }

    /** False where it can't: SOFTWARE forced with no software encoder. */
    fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int, iFrameInterval: Int, rotation: Int, profile: Int): Boolean {
        if (videoCodecType == CodecUtil.CodecType.SOFTWARE &&
            CodecUtil.getAllSoftwareEncoders(MediaFormat.MIMETYPE_VIDEO_AVC, false).isEmpty()
        ) return false
        this.fps = fps
        videoBitrate = bitrate
        return true
    }

    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean =
        audioSource.create(sampleRate, isStereo, echoCanceler, noiseSuppressor)

    /** Once a second the listener gets the frames the camera delivered. */
    fun setFpsListener(listener: (Int) -> Unit) {
        fpsListener = listener
    }

    // The stand-in has no encoder that fails, so the callback is never called.
    fun setEncoderErrorCallback(callback: EncoderErrorCallback) = Unit

    fun setVideoBitrateOnFly(bitrate: Int) {
        videoBitrate = bitrate
    }

    fun startStream(url: String) {
        running = true
        thread(name = "rtmp-stream", isDaemon = true) {
            connectChecker.onConnectionStarted(url)
            val connection = connect(url) ?: return@thread
            synchronized(this) {
                if (!running) return@thread connection.close()
                socket = connection
                connectChecker.onConnectionSuccess()
                audioSource.start(this)
                videoSource.start(fps) {
                    frames.incrementAndGet()
                    streamClient.send(ByteArray(videoBitrate / 8 / fps), video = true)
                }
            }
            thread(name = "rtmp-stats", isDaemon = true) {
                while (running) {
                    Thread.sleep(1000)
                    if (!running) break
                    fpsListener?.invoke(frames.getAndSet(0))
                    connectChecker.onNewBitrate(bytesWritten.getAndSet(0) * 8)
                }
            }
            try {
                val output = connection.getOutputStream()
                while (running) {
                    val packet = streamClient.next() ?: continue
                    var offset = 0
                    while (offset < packet.size) {
                        val length = minOf(streamClient.writeChunkSize, packet.size - offset)
                        output.write(packet, offset, length)
                        offset += length
                        bytesWritten.addAndGet(length.toLong())
                    }
                }
            } catch (e: IOException) {
                if (running) connectChecker.onConnectionFailed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private fun connect(url: String): Socket? {
        var attemptsLeft = streamClient.reTries
        while (true) {
            try {
                val uri = URI(url)
                val port = uri.port.takeIf { it > 0 } ?: if (uri.scheme == "rtmps") 443 else 1935
                val connection = Socket().apply { connect(InetSocketAddress(uri.host, port), 10_000) }
                if (running) return connection
                connection.close()
                return null
            } catch (e: Exception) {
                if (!running) return null
                if (attemptsLeft-- <= 0) {
                    connectChecker.onConnectionFailed(e.message ?: e.javaClass.simpleName)
                    return null
                }
            }
        }
    }

    /** Stops the sources, closes the socket, and gives onDisconnect if it was connected. */
    fun release() {
        val connection = synchronized(this) {
            running = false
            socket.also { socket = null }
        }
        videoSource.stop()
        audioSource.stop()
        connection?.close() ?: return
        connectChecker.onDisconnect()
    }

    override fun inputPCMData(frame: Frame) {
        streamClient.send(frame.buffer.copyOfRange(frame.offset, frame.offset + frame.size), video = false)
    }
}
