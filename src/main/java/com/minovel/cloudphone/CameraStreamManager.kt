/*
 * Publishes the device camera, and optionally the microphone, to an RTMP server by working through
 * candidate publish URLs and, for each URL, a lazy list of camera and encoder configurations until
 * one prepares and connects. start() probes routes on a background thread and then hands off to
 * startCurrentURL(), which builds one RtmpStream per attempt. Library callbacks are wrapped so
 * they run on the main looper and are dropped once connectionGeneration has moved on. After
 * connecting, the checkSendQueue loop runs every 100 ms and either adapts the bitrate or restarts
 * the publisher. Every state change reaches stateCallback together with a display form of the
 * current endpoint.
 */
package com.minovel.cloudphone

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.pedro.common.ConnectChecker
import com.pedro.encoder.EncoderErrorCallback
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.encoder.utils.CodecUtil
import com.pedro.library.rtmp.RtmpStream
import com.pedro.library.util.sources.audio.AudioSource
import com.pedro.library.util.sources.audio.NoAudioSource
import com.pedro.library.util.sources.video.Camera1Source
import com.pedro.library.util.sources.video.Camera2Source
import com.pedro.library.util.sources.video.VideoSource
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import kotlin.math.min

/**
 * The class is a ConnectChecker, but the stream is never given this instance directly. Each stream
 * gets a wrapper from connectionCallbacks that forwards into these overrides on the main thread.
 */
class CameraStreamManager(
    private val context: Context,
    private val stateCallback: (sessionId: String, state: String, error: String, endpoint: String) -> Unit,
) : ConnectChecker {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var stream: RtmpStream? = null
    private var activeSessionId = ""
    private var activeFacing = "back"
    private var activeAudioEnabled = false
    private var publishURLs = emptyList<String>()
    private var publishURLIndex = 0
    private var connected = false
    private var stopping = false
    /**
     * Incremented whenever a publisher is abandoned. Posted work and callbacks capture the value
     * and do nothing once it no longer matches.
     */
    private var connectionGeneration = 0
    /**
     * Set only while tryNextURL swaps URLs, so that onDisconnect does not tear down the session
     * during the swap.
     */
    private var switchingURL = false
    /**
     * Set by checkSendQueue and consumed by the next onNewBitrate, which lowers the bitrate once
     * and then clears it.
     */
    private var congested = false
    private var videoBitrate = 4_000_000
    private var maxVideoBitrate = videoBitrate
    private var stableBitrateSamples = 0
    /**
     * Elapsed-realtime timestamp of the last observed media progress, used by checkSendQueue for
     * its 10 s stall test.
     */
    private var lastMediaProgressAt = 0L
    private var videoProduced = false
    /**
     * A value of zero means no cap. After dropped frames it caps the bitrate that the next
     * prepareVideo uses, and it is reset only by start().
     */
    private var recoveryBitrateLimit = 0
    private var videoAttempts: Iterator<Pair<Boolean, CameraVideoProfile>>? = null
    /**
     * Kept across URL switches and bitrate restarts, so a configuration that prepared is reused.
     * It is cleared only when that configuration fails.
     */
    private var activeVideoAttempt: Pair<Boolean, CameraVideoProfile>? = null
    private var publishProfile = CameraPublishProfile()

    fun start(
        candidates: List<String>,
        facing: String,
        audioEnabled: Boolean,
        sessionId: String,
        profile: CameraPublishProfile = CameraPublishProfile(),
    ) {
        // Stopping first increments the generation, so callbacks and probe results from any
        // earlier session are ignored. It also sets stopping, which is cleared again below.
        stop(notify = false)
        publishProfile = profile
        recoveryBitrateLimit = 0
        activeSessionId = sessionId
        activeFacing = facing
        activeAudioEnabled = audioEnabled
        publishURLs = candidates.distinct()
        publishURLIndex = 0
        stopping = false
        // The sequence is lazy, so camera capability queries run only when startCurrentURL pulls
        // the first attempt.
        videoAttempts = cameraVideoAttempts().iterator()
        // Captured after stop()'s increment. A later stop() or start() changes it, and the probe
        // result below is then discarded.
        val generation = connectionGeneration
        val candidatesSnapshot = prioritizeLAN(publishURLs.toList())
        Thread({
            // The probe runs off the main thread. Its result replaces publishURLs only if the
            // session is still current when the post runs.
            val selected = CameraPublishRoutes.probe(candidatesSnapshot)
            mainHandler.post {
                if (generation != connectionGeneration || stopping) return@post
                publishURLs = selected
                startCurrentURL()
            }
        }, "camera-route-select").apply { isDaemon = true }.start()
    }

    private fun startCurrentURL() {
        connected = false
        congested = false
        stableBitrateSamples = 0
        // getOrNull yields null both past the last URL and when the probe returned an empty list.
        val url = publishURLs.getOrNull(publishURLIndex)
        if (url == null) {
            reportState(activeSessionId, "error", "camera_publish_url_unavailable")
            stop(notify = false)
            return
        }
        // Each pass reuses the current attempt or pulls the next one. A failed pass clears
        // activeVideoAttempt, so the following pass advances the iterator.
        while (!stopping) {
            val videoAttempt = activeVideoAttempt ?: videoAttempts?.let { attempts ->
                if (attempts.hasNext()) attempts.next() else null
            }
            if (videoAttempt == null) {
                reportState(activeSessionId, "error", "camera_video_prepare_failed")
                stop(notify = false)
                return
            }
            activeVideoAttempt = videoAttempt
            val (legacyCamera, videoProfile) = videoAttempt
            // A fresh generation per attempt makes callbacks from any earlier RtmpStream stale.
            val generation = ++connectionGeneration
            videoProduced = false
            try {
                val videoSource: VideoSource = if (legacyCamera) {
                    Camera1Source(context).also { if (activeFacing == "front") it.switchCamera() }
                } else {
                    Camera2Source(context).also { if (activeFacing == "front") it.switchCamera() }
                }
                val audioSource: AudioSource = if (activeAudioEnabled) CompatibleMicrophoneSource() else NoAudioSource()
                val rtmpStream = RtmpStream(context, connectionCallbacks(generation), videoSource, audioSource)
                stream = rtmpStream
                rtmpStream.forceCodecType(
                    if (videoProfile.software) CodecUtil.CodecType.SOFTWARE else CodecUtil.CodecType.FIRST_COMPATIBLE_FOUND,
                    CodecUtil.CodecType.FIRST_COMPATIBLE_FOUND,
                )
                // A false result makes check throw IllegalStateException, which the generic catch
                // turns into the next attempt. Example: a 4,000,000 profile with a 2,400,000
                // recovery limit prepares at 2,400,000.
                check(
                    rtmpStream.prepareVideo(
                        videoProfile.width,
                        videoProfile.height,
                        if (recoveryBitrateLimit > 0) minOf(videoProfile.bitrate, recoveryBitrateLimit) else videoProfile.bitrate,
                        videoProfile.fps,
                        publishProfile.keyframeIntervalS,
                        90,
                        if (videoProfile.baseline) MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline else -1,
                    ),
                ) { "camera_video_prepare_failed" }
                // distinct keeps the order and removes repeats. A profile rate of 16000 tries
                // 16000, 44100, 48000, while 44100 tries only 44100, 48000.
                val audioSampleRates = listOf(publishProfile.audioSampleRate, 44100, 48000).distinct()
                // Exceptions from prepareAudio count as false, so the next sample rate is tried.
                val preparedAudioSampleRate = audioSampleRates.firstOrNull { sampleRate ->
                    runCatching {
                        rtmpStream.prepareAudio(
                            sampleRate,
                            publishProfile.audioChannels == 2,
                            publishProfile.audioBitrateKbps * 1000,
                            publishProfile.echoCancellation,
                            publishProfile.noiseSuppression,
                        )
                    }.getOrDefault(false)
                }
                // An audio failure ends the session instead of moving to another video attempt.
                // Audio is prepared even when disabled, in which case NoAudioSource backs it.
                if (preparedAudioSampleRate == null) {
                    reportState(activeSessionId, "error", "camera_audio_prepare_failed")
                    stop(notify = false)
                    return
                }
                // maxVideoBitrate is the profile ceiling for adaptive increases. videoBitrate
                // starts at the value actually prepared.
                maxVideoBitrate = videoProfile.bitrate
                videoBitrate = if (recoveryBitrateLimit > 0) minOf(videoProfile.bitrate, recoveryBitrateLimit) else videoProfile.bitrate
                // The fps callback is posted to the main thread. Only a positive rate for the
                // current generation marks video as produced.
                rtmpStream.setFpsListener { fps ->
                    mainHandler.post { if (fps > 0 && generation == connectionGeneration && !stopping) videoProduced = true }
                }
                rtmpStream.setEncoderErrorCallback(object : EncoderErrorCallback {
                    override fun onCodecError(mediaCodecErrorType: CodecUtil.CodecTypeError, e: MediaCodec.CodecException) {
                        recoverEncoder(e)
                    }

                    override fun onEncodeError(codecTypeError: CodecUtil.CodecTypeError, e: IllegalStateException): Boolean {
                        recoverEncoder(e)
                        return false
                    }

                    // Both error callbacks go through this method. The first tryNextVideoConfig
                    // bumps the generation, so a second error from the same stream is ignored.
                    private fun recoverEncoder(error: Exception) {
                        Log.w(TAG, "Encoder failed: $videoAttempt", error)
                        mainHandler.post {
                            if (generation == connectionGeneration && !stopping) {
                                tryNextVideoConfig()
                            }
                        }
                    }
                })
                // Retries are set to zero, which leaves failover to tryNextURL and
                // tryNextVideoConfig.
                rtmpStream.streamClient.let { client ->
                    client.setOnlyVideo(!activeAudioEnabled)
                    // Size the send cache from the publish profile's packet budget.
                    client.resizeCache(publishProfile.sendQueuePackets(videoProfile.fps, activeAudioEnabled, preparedAudioSampleRate))
                    client.setWriteChunkSize(4096)
                    client.setLogs(false)
                    client.setReTries(0)
                }
                reportState(activeSessionId, "starting", "")
                // Connection progress arrives later through the generation-bound callbacks, so the
                // loop returns here.
                rtmpStream.startStream(url)
                Log.i(TAG, "Camera started: legacy=$legacyCamera, $videoProfile")
                return
            } catch (error: SecurityException) {
                reportState(activeSessionId, "error", "camera_permission_denied")
                stop(notify = false)
                return
            } catch (error: Exception) {
                Log.w(TAG, "Camera configuration failed: $videoAttempt", error)
                // Invalidates callbacks from the partly built stream before it is released.
                connectionGeneration++
                releasePublisher()
                activeVideoAttempt = null
            }
        }
    }

    /**
     * Used only for capability queries in cameraVideoAttempts. The sources used for streaming are
     * built inline in startCurrentURL.
     */
    private fun createCameraSource(legacy: Boolean): VideoSource = if (legacy) {
        Camera1Source(context).also { if (activeFacing == "front") it.switchCamera() }
    } else {
        Camera2Source(context).also { if (activeFacing == "front") it.switchCamera() }
    }

    // Yields (legacy camera, video profile) pairs: Camera2 candidates first, then Camera1.
    private fun cameraVideoAttempts(): Sequence<Pair<Boolean, CameraVideoProfile>> = sequence {
        // True when any software AVC encoder accepts surface input. Any exception counts as false.
        val softwareSurfaceEncoder = runCatching {
            CodecUtil.getAllSoftwareEncoders(MediaFormat.MIMETYPE_VIDEO_AVC, true).any {
                it.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats
                    .contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            }
        }.getOrDefault(false)
        val facing = if (activeFacing == "front") CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
        // Camera2 (false) comes before Camera1 (true).
        for (legacyCamera in listOf(false, true)) {
            // A throwaway source is opened just to read resolutions and is stopped and released in
            // finally. On failure an empty list is still passed to candidates.
            val capabilities = runCatching {
                val source = createCameraSource(legacyCamera)
                try {
                    when (source) {
                        is Camera2Source -> source.getCameraResolutions(facing)
                        is Camera1Source -> source.getCameraResolutions(facing)
                        else -> emptyList()
                    }.map { it.width to it.height }
                } finally {
                    source.stop()
                    source.release()
                }
            }.onFailure { Log.w(TAG, "Camera capability query failed: legacy=$legacyCamera", it) }.getOrDefault(emptyList())
            for (profile in CameraVideoProfile.candidates(capabilities, softwareSurfaceEncoder, publishProfile)) {
                yield(legacyCamera to profile)
            }
        }
    }

    /**
     * Drops the current configuration and restarts on the same URL with the next attempt from the
     * iterator.
     */
    private fun tryNextVideoConfig() {
        if (stopping || activeSessionId.isBlank()) return
        connectionGeneration++
        connected = false
        mainHandler.removeCallbacks(checkSendQueue)
        releasePublisher()
        activeVideoAttempt = null
        startCurrentURL()
    }

    /**
     * stream is nulled before release, so checkSendQueue and onNewBitrate see no stream while
     * teardown runs.
     */
    private fun releasePublisher() {
        val previous = stream
        stream = null
        try {
            previous?.release()
        } catch (error: Exception) {
            Log.w(TAG, "Camera release failed", error)
        }
    }

    private fun reportState(sessionId: String, state: String, message: String) {
        val endpoint = CameraPublishRoutes.displayEndpoint(publishURLs.getOrNull(publishURLIndex).orEmpty())
        stateCallback(sessionId, state, message, endpoint)
    }

    fun stop(sessionId: String = "", notify: Boolean = true) {
        // A stop for a different session is ignored. A blank id, or no active session, stops
        // unconditionally.
        if (sessionId.isNotBlank() && activeSessionId.isNotBlank() && sessionId != activeSessionId) return
        stopping = true
        connectionGeneration++
        connected = false
        mainHandler.removeCallbacks(checkSendQueue)
        val stoppedSessionId = activeSessionId
        releasePublisher()
        videoAttempts = null
        activeVideoAttempt = null
        activeSessionId = ""
        publishURLs = emptyList()
        publishURLIndex = 0
        switchingURL = false
        // Uses the saved id because activeSessionId was already cleared above.
        if (notify && stoppedSessionId.isNotBlank()) reportState(stoppedSessionId, "idle", "")
    }

    override fun onConnectionStarted(url: String) {
        reportState(activeSessionId, "starting", "")
    }

    /**
     * Starts the stall clock and schedules the first send-queue check 100 ms out. Any earlier
     * check is removed first so only one loop runs.
     */
    override fun onConnectionSuccess() {
        connected = true
        lastMediaProgressAt = SystemClock.elapsedRealtime()
        mainHandler.removeCallbacks(checkSendQueue)
        mainHandler.postDelayed(checkSendQueue, 100)
        reportState(activeSessionId, "publishing", "")
    }

    /**
     * Before a connection is established, a failure moves to the next URL. After one, the session
     * ends with the reason.
     */
    override fun onConnectionFailed(reason: String) {
        if (stopping) return
        if (connected) {
            reportState(activeSessionId, "error", reason)
            stop(notify = false)
        } else {
            tryNextURL(reason)
        }
    }

    /**
     * Bitrate reports count as media progress only once frames have been produced.
     */
    override fun onNewBitrate(bitrate: Long) {
        val active = stream ?: return
        if (stopping || !connected) return
        if (bitrate > 0 && videoProduced) lastMediaProgressAt = SystemClock.elapsedRealtime()
        if (!publishProfile.adaptiveBitrate) return
        if (congested) {
            // Example: a 3,000,000 report with 128 kbps audio gives a 2,872,000 budget. With
            // videoBitrate 4,000,000 the recommendation is 2,872,000 × 0.8 = 2,297,600, then
            // clamped between the minimum and maxVideoBitrate.
            val videoBudget = (bitrate - if (activeAudioEnabled) publishProfile.audioBitrateKbps * 1000 else 0).coerceAtLeast(0)
            val recommended = (min(videoBitrate.toLong(), videoBudget) * 0.8).toInt()
            videoBitrate = recommended.coerceIn(minOf(publishProfile.minVideoBitrateKbps * 1000, maxVideoBitrate), maxVideoBitrate)
            active.setVideoBitrateOnFly(videoBitrate)
            congested = false
            stableBitrateSamples = 0
        } else if (bitrate > 0) {
            // Ten consecutive positive, uncongested reports raise the rate by 100,000, for example
            // 2,297,600 to 2,397,600, never above maxVideoBitrate.
            if (++stableBitrateSamples >= 10) {
                videoBitrate = min(videoBitrate + 100_000, maxVideoBitrate)
                active.setVideoBitrateOnFly(videoBitrate)
                stableBitrateSamples = 0
            }
        }
    }

    /**
     * Disconnects during a URL switch or after stop are not treated as session end.
     */
    override fun onDisconnect() {
        if (stopping || switchingURL || activeSessionId.isBlank()) return
        reportState(activeSessionId, "idle", "")
        stop(notify = false)
    }

    override fun onAuthError() {
        reportState(activeSessionId, "error", "camera_auth_failed")
        stop(notify = false)
    }

    override fun onAuthSuccess() = Unit

    /**
     * Each callback is posted to the main looper and runs only if its generation is still current
     * and no stop is in progress.
     */
    private fun connectionCallbacks(generation: Int): ConnectChecker = object : ConnectChecker {
        private fun dispatch(block: () -> Unit) {
            mainHandler.post { if (generation == connectionGeneration && !stopping) block() }
        }

        override fun onConnectionStarted(url: String) = dispatch { this@CameraStreamManager.onConnectionStarted(url) }
        override fun onConnectionSuccess() = dispatch { this@CameraStreamManager.onConnectionSuccess() }
        override fun onConnectionFailed(reason: String) = dispatch { this@CameraStreamManager.onConnectionFailed(reason) }
        override fun onNewBitrate(bitrate: Long) = dispatch { this@CameraStreamManager.onNewBitrate(bitrate) }
        override fun onDisconnect() = dispatch { this@CameraStreamManager.onDisconnect() }
        override fun onAuthError() = dispatch { this@CameraStreamManager.onAuthError() }
        override fun onAuthSuccess() = Unit
    }

    private fun tryNextURL(reason: String) {
        if (stopping || activeSessionId.isBlank()) return
        // When no URL remains, the session ends with the last failure reason.
        if (publishURLIndex + 1 >= publishURLs.size) {
            reportState(activeSessionId, "error", reason)
            stop(notify = false)
            return
        }
        val sessionId = activeSessionId
        val generation = ++connectionGeneration
        connected = false
        mainHandler.removeCallbacks(checkSendQueue)
        // The flag is set before release and cleared only in the posted restart below.
        switchingURL = true
        releasePublisher()
        publishURLIndex++
        mainHandler.post {
            // The restart runs on a later main-loop pass and is skipped if a stop, a new session
            // or another generation change happened in between.
            if (sessionId == activeSessionId && !stopping && generation == connectionGeneration) {
                switchingURL = false
                reportState(activeSessionId, "starting", "")
                startCurrentURL()
            }
        }
    }

    /**
     * Runs every 100 ms while connected and reschedules itself only on the path with no action
     * taken.
     */
    private val checkSendQueue = object : Runnable {
        override fun run() {
            val active = stream ?: return
            if (stopping || !connected) return
            // If no frame has been produced 10 s after connecting, the video configuration is
            // blamed and the next one is tried.
            if (!videoProduced && SystemClock.elapsedRealtime() - lastMediaProgressAt >= MEDIA_STALL_MS) {
                tryNextVideoConfig()
                return
            }
            if (SystemClock.elapsedRealtime() - lastMediaProgressAt >= MEDIA_STALL_MS) {
                // connected is true here, so onConnectionFailed reports an error and stops the
                // session.
                onConnectionFailed("camera_publish_failed")
                return
            }
            val client = active.streamClient
            // Dropped frames restart on the same URL with the same configuration at a capped
            // bitrate. Example: with adaptive bitrate, 2,000,000 gives a 1,600,000 cap, kept at or
            // above min(minVideoBitrateKbps × 1000, maxVideoBitrate). Without adaptive bitrate the
            // cap equals the profile bitrate.
            if (client.droppedVideoFrames > 0 || client.droppedAudioFrames > 0) {
                recoveryBitrateLimit = if (publishProfile.adaptiveBitrate) {
                    (videoBitrate * 0.8).toInt().coerceAtLeast(minOf(publishProfile.minVideoBitrateKbps * 1000, maxVideoBitrate))
                } else {
                    maxVideoBitrate
                }
                connectionGeneration++
                connected = false
                releasePublisher()
                startCurrentURL()
                return
            }
            // The flag only records congestion. The bitrate change happens on the next
            // onNewBitrate.
            if (publishProfile.adaptiveBitrate && client.hasCongestion(50f)) congested = true
            mainHandler.postDelayed(this, 100)
        }
    }

    private fun prioritizeLAN(urls: List<String>): List<String> {
        val lan = urls.filter(::isSameLocalNetwork)
        return if (lan.isEmpty()) urls else lan + urls.filterNot(lan::contains)
    }

    /**
     * Only dotted IPv4 literals can match, so hostnames and IPv6 hosts return false.
     */
    private fun isSameLocalNetwork(rawURL: String): Boolean {
        val host = runCatching { URI(rawURL).host }.getOrNull()
        val remote = parseIPv4Literal(host) ?: return false
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = manager.activeNetwork ?: return false
        return manager.getLinkProperties(network)?.linkAddresses.orEmpty().any { address ->
            val local = address.address as? Inet4Address ?: return@any false
            samePrefix(local.address, remote.address, address.prefixLength)
        }
    }

    private fun parseIPv4Literal(host: String?): Inet4Address? {
        if (host == null) return null
        val parts = host.split('.')
        if (parts.size != 4) return null
        val bytes = ByteArray(4)
        parts.forEachIndexed { index, part ->
            val value = part.toIntOrNull() ?: return null
            if (value !in 0..255) return null
            bytes[index] = value.toByte()
        }
        return InetAddress.getByAddress(bytes) as? Inet4Address
    }

    private fun samePrefix(left: ByteArray, right: ByteArray, prefixLength: Int): Boolean {
        if (left.size != right.size || prefixLength !in 0..32) return false
        for (bit in 0 until prefixLength) {
            // Example: bit 9 tests mask 0x40 in byte 1.
            val mask = 1 shl (7 - bit % 8)
            val index = bit / 8
            if (left[index].toInt() and mask != right[index].toInt() and mask) return false
        }
        return true
    }

    private companion object {
        const val TAG = "CameraStream"
        /**
         * The same 10 s window serves both the no-frames test and the no-progress test in
         * checkSendQueue.
         */
        const val MEDIA_STALL_MS = 10_000L
    }
}
