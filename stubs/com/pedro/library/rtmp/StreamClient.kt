// Stand-in for the RTMP streaming library's send queue and its settings.
package com.pedro.library.rtmp

import android.util.Log
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

class StreamClient {
    @Volatile
    private var queue = ArrayBlockingQueue<ByteArray>(60)
    private var onlyVideo = false
    private var logs = true
    internal var writeChunkSize = 4096
        private set
    internal var reTries = 0
        private set

    @Volatile
    var droppedVideoFrames = 0L
        private set
    @Volatile
    var droppedAudioFrames = 0L
        private set

    fun setOnlyVideo(onlyVideo: Boolean) {
        this.onlyVideo = onlyVideo
    }

    /** Sets the send queue's size in packets. */
    fun resizeCache(packets: Int) {
        queue = ArrayBlockingQueue(packets)
    }

    fun setWriteChunkSize(size: Int) {
        writeChunkSize = size
    }

    fun setLogs(enabled: Boolean) {
        logs = enabled
    }

    fun setReTries(reTries: Int) {
        this.reTries = reTries
    }

    /** True when the send queue is at least [percent] full. */
    fun hasCongestion(percent: Float): Boolean {
        val queue = queue
        return queue.size * 100f >= (queue.size + queue.remainingCapacity()) * percent
    }

    /** Queues a packet; one that finds the queue full is dropped and counted. */
    internal fun send(packet: ByteArray, video: Boolean) {
        if (!video && onlyVideo) return
        if (queue.offer(packet)) return
        if (video) droppedVideoFrames++ else droppedAudioFrames++
        if (logs) Log.d("StreamClient", "send queue full, ${if (video) "video" else "audio"} packet dropped")
    }

    internal fun next(): ByteArray? = queue.poll(100, TimeUnit.MILLISECONDS)
}
