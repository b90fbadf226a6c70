/*
 * Holds the video, audio and send-queue settings for camera publishing, with defaults, and sizes
 * the send queue in packets from frame rate, audio rate and queue duration.
 */
package com.minovel.cloudphone

data class CameraPublishProfile(
    val width: Int = 1280,
    val height: Int = 720,
    val fps: Int = 30,
    val videoBitrateKbps: Int = 4000,
    val keyframeIntervalS: Int = 1,
    val audioBitrateKbps: Int = 96,
    val audioSampleRate: Int = 48000,
    val audioChannels: Int = 1,
    val sendQueueMs: Int = 1000,
    val minVideoBitrateKbps: Int = 1000,
    val adaptiveBitrate: Boolean = true,
    val echoCancellation: Boolean = true,
    val noiseSuppression: Boolean = true
) {
    // Packets needed to hold sendQueueMs worth of video frames plus audio frames, with a margin of 4.
    fun sendQueuePackets(videoFps: Int, audioEnabled: Boolean, sampleRate: Int): Int =
        ((videoFps + if (audioEnabled) (sampleRate + AAC_FRAME_SAMPLES - 1) / AAC_FRAME_SAMPLES else 0) * sendQueueMs + 999) / 1000 + 4

    private companion object {
        /**
         * AAC packs 1024 samples per frame, so 48000 Hz audio adds ceil(48000/1024) = 47 packets
         * per second; with 30 fps and 1000 ms that gives 77 + 4 = 81 packets.
         */
        private const val AAC_FRAME_SAMPLES = 1024
    }
}
