package com.minovel.cloudphone

import android.hardware.Camera
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CameraStreamManagerTest {
    private lateinit var activity: MainActivity
    private val camera get() = activity.cameraStreamManager
    private val listeners = mutableListOf<ServerSocket>()
    private val accepted = CopyOnWriteArrayList<Socket>()
    private val received = AtomicLong()
    private val ended = AtomicInteger()

    @Before
    fun open() {
        ShadowEnvironment.addExternalDir("emulated")
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // The microphone delivers a 20 ms read at a time, as a real one does.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                return sizeInBytes
            }
        })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun close() {
        camera.stop()
        listeners.forEach(ServerSocket::close)
        accepted.forEach(Socket::close)
    }

    @Test
    fun publishesCameraAndMicrophoneToTheReachableUrl() {
        val url = "rtmp://127.0.0.1:${listen()}/live/s1"
        camera.start(listOf(url), "back", true, "s1")
        assertEquals("endpoint=rtmp://127.0.0.1:${listeners[0].localPort}", await("state=publishing").substringAfter("error= "))
        assertTrue(states().first().contains("session=s1 state=starting"))
        waitFor { received.get() > 100_000 }
    }

    @Test
    fun refusedUrlsEndInErrorWithTheReason() {
        val refused = (1..2).map { "rtmp://127.0.0.1:${ServerSocket(0).use { it.localPort }}/live" }
        camera.start(refused, "back", false, "s1")
        assertTrue(await("state=error").contains("error=Connection refused"))
        // The second URL was tried before giving up.
        assertTrue(states().any { it.endsWith(refused[1].substringBeforeLast('/')) })
    }

    @Test
    fun noCameraEndsInVideoPrepareFailure() {
        ShadowCamera.clearCameraInfo()
        camera.start(listOf("rtmp://127.0.0.1:${listen()}/live"), "front", false, "s1")
        assertTrue(await("state=error").contains("error=camera_video_prepare_failed"))
        assertTrue(accepted.isEmpty())
    }

    @Test
    fun stopEndsOnlyItsOwnSession() {
        camera.start(listOf("rtmp://127.0.0.1:${listen()}/live"), "back", false, "s1")
        await("state=publishing")
        camera.stop("s2")
        idle()
        assertFalse(states().any { it.contains("state=idle") })
        camera.stop("s1")
        assertTrue(states().last().startsWith("camera session=s1 state=idle"))
        waitFor { ended.get() == 1 }
    }

    @Test
    fun listenerThatStopsReadingLowersBitrateOrRestarts() {
        val port = listen(read = false)
        camera.start(listOf("rtmp://127.0.0.1:$port/live"), "back", false, "s1", CameraPublishProfile(videoBitrateKbps = 40_000))
        await("state=publishing")
        waitFor { accepted.size >= 2 }
        assertTrue(states().count { it.contains("state=starting") } >= 3)
    }

    @Test
    fun sameSubnetRoutesGoFirst() {
        val (named, literal) = listOf(listen(), listen())
        val urls = listOf("rtmp://localhost:$named/live", "rtmp://127.0.0.1:$literal/live")
        for ((prefix, expected) in listOf(30 to named, 29 to literal)) {
            val connectivity = activity.getSystemService(ConnectivityManager::class.java)
            shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply {
                addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.5"), prefix))
            })
            ShadowLog.clear()
            camera.start(urls, "back", false, "s$prefix")
            assertTrue(await("state=publishing").endsWith(":$expected"))
        }
    }

    @Test
    fun routesRankByLatencyWithinTwentyMs() {
        val urls = listOf("a", "b", "c", "d")
        assertEquals(listOf("b", "c", "a", "d"), CameraPublishRoutes.rank(urls, listOf(50L, 10L, 30L, null)))
        assertEquals(urls, CameraPublishRoutes.rank(urls, listOf(null, null, null, null)))
        assertEquals("rtmps://live.example:443", CameraPublishRoutes.displayEndpoint("rtmps://user:key@live.example:443/app/key?token=1"))
        assertEquals("rtmp://10.0.0.2", CameraPublishRoutes.displayEndpoint("rtmp://10.0.0.2/live"))
        assertEquals("", CameraPublishRoutes.displayEndpoint("not a url"))
    }

    @Test
    fun videoCandidatesFitTheSettingsAndPutSoftwareLast() {
        val sizes = listOf(1920 to 1080, 1280 to 720, 641 to 480, 640 to 360, 0 to 0)
        val candidates = CameraVideoProfile.candidates(sizes, true)
        assertEquals(listOf(1280 to 720, 1280 to 720, 1280 to 720, 640 to 360, 640 to 360, 640 to 360, 640 to 360), candidates.map { it.width to it.height })
        assertEquals(listOf(true, false, false), candidates.take(3).map { it.baseline })
        assertEquals(listOf(30, 30, 15), candidates.take(3).map { it.fps })
        assertEquals(listOf(false, false, false, false, false, false, true), candidates.map { it.software })
        assertEquals(listOf(640 to 360), CameraVideoProfile.candidates(sizes, false, CameraPublishProfile(width = 800, height = 600)).map { it.width to it.height }.distinct())
        assertEquals(2_000_000, CameraVideoProfile.candidates(sizes, false, CameraPublishProfile(videoBitrateKbps = 2000))[0].bitrate)
    }

    @Test
    fun sendQueueHoldsTheProfilesDuration() {
        assertEquals(81, CameraPublishProfile().sendQueuePackets(30, true, 48000))
        assertEquals(34, CameraPublishProfile().sendQueuePackets(30, false, 48000))
        assertEquals(34, CameraPublishProfile(sendQueueMs = 500).sendQueuePackets(15, true, 44100))
    }

    private fun listen(read: Boolean = true): Int {
        val server = ServerSocket()
        if (!read) server.receiveBufferSize = 4096
        server.bind(java.net.InetSocketAddress("127.0.0.1", 0))
        listeners += server
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val socket = server.accept().also { accepted += it }
                    if (read) thread(isDaemon = true) {
                        val buffer = ByteArray(65536)
                        runCatching { while (true) received.addAndGet(socket.getInputStream().read(buffer).takeIf { it >= 0 }?.toLong() ?: break) }
                        ended.incrementAndGet()
                    }
                }
            }
        }
        return server.localPort
    }

    private fun states() = ShadowLog.getLogsForTag("CloudPhone").map { it.msg }.filter { it.startsWith("camera ") }

    private fun await(state: String): String {
        waitFor { states().any { it.contains(state) } }
        return states().first { it.contains(state) }
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            idle()
        }
        throw AssertionError("timed out with ${states()}")
    }

    private fun idle() {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
