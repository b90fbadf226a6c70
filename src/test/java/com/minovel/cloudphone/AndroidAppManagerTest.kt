package com.minovel.cloudphone

import android.Manifest
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PermissionInfo
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AndroidAppManagerTest {
    private lateinit var activity: MainActivity
    private val manager get() = activity.appManager
    private val storage get() = Environment.getExternalStorageDirectory()
    private var server: HttpServer? = null

    @Before
    fun open() {
        ShadowEnvironment.addExternalDir("emulated")
        allFilesAccess(AppOpsManager.MODE_DEFAULT)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun close() {
        server?.stop(0)
    }

    @Test
    fun startOpensWithActionBarAndBothManagers() {
        assertNotNull(activity.supportActionBar)
        assertNotNull(activity.cameraStreamManager)
        val state = events().single { it.getString("type") == "permission" }.getJSONObject("state")
        assertEquals(35, state.getInt("apiLevel"))
        assertTrue(state.getBoolean("needsStoragePermission"))
    }

    @Test
    fun permissionStateFollowsAllFilesAccess() {
        allowAllFiles()
        manager.notifyPermissionState()
        val state = events().last { it.getString("type") == "permission" }.getJSONObject("state")
        assertTrue(state.getBoolean("storageGranted"))
        assertFalse(state.getBoolean("needsStoragePermission"))
        assertTrue(state.getBoolean("installedAppsGranted"))
    }

    @Test
    fun vendorPermissionIsRequestedOnlyWhileDangerousAndDenied() {
        // From R on storage goes through the settings screen, and an undefined permission counts as granted.
        assertEquals(0, manager.requiredRuntimePermissions(true, true).size)
        shadowOf(activity.packageManager).addPermissionInfo(PermissionInfo().apply {
            name = AndroidAppManager.VENDOR_INSTALLED_APPS_PERMISSION
            protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
        })
        assertArrayEquals(arrayOf(AndroidAppManager.VENDOR_INSTALLED_APPS_PERMISSION), manager.requiredRuntimePermissions(true, true))
        assertEquals(0, manager.requiredRuntimePermissions(true, false).size)
        assertFalse(manager.permissionState().getBoolean("installedAppsGranted"))
        shadowOf(activity.application).grantPermissions(AndroidAppManager.VENDOR_INSTALLED_APPS_PERMISSION, Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(0, manager.requiredRuntimePermissions(true, true).size)
        assertTrue(manager.permissionState().getBoolean("installedAppsGranted"))
        // READ_EXTERNAL_STORAGE does not count from R on.
        assertFalse(manager.permissionState().getBoolean("storageGranted"))
    }

    @Test
    fun settingsScreensOpenForThisPackage() {
        assertTrue(manager.needsAllFilesAccess())
        assertTrue(manager.openAllFilesAccessSettings())
        val allFiles = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, allFiles.action)
        assertEquals(Uri.parse("package:com.minovel.cloudphone"), allFiles.data)
        assertTrue(manager.openAppDetailsSettings())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        allowAllFiles()
        assertFalse(manager.needsAllFilesAccess())
        assertTrue(manager.openAllFilesAccessSettings())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun installedAppsListUserAndLaunchableAppsWithSplitSizes() {
        val base = file("installed/base.apk", 100)
        val split = file("installed/split_config.apk", 20)
        install("com.example.user", "B: user/app", ApplicationInfo.FLAG_INSTALLED, base, split)
        install("com.example.system", "hidden", ApplicationInfo.FLAG_SYSTEM, base)
        install("com.example.launchable", "a launcher", ApplicationInfo.FLAG_SYSTEM, base)
        val launcher = ComponentName("com.example.launchable", "com.example.launchable.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(activity.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        install("com.example.gone", "gone", 0, File(storage, "missing.apk"))
        manager.loadInstalledApps("r1")
        val items = awaitEvent { it.getString("type") == "list" }.getJSONArray("items")
        assertEquals(listOf("com.example.launchable", "com.example.user"), (0 until items.length()).map { items.getJSONObject(it).getString("packageName") })
        val user = items.getJSONObject(1)
        assertEquals("installed", user.getString("kind"))
        assertEquals("B_ user_app.apk", user.getString("fileName"))
        assertEquals(120, user.getLong("size"))
        assertTrue(user.getBoolean("split"))
    }

    @Test
    fun apkScanNeedsStorageAccess() {
        manager.scanApks("r1")
        val error = awaitEvent { it.getString("type") == "error" }
        assertEquals("storage_permission_required", error.getString("code"))
        assertEquals("r1", error.getString("requestId"))
    }

    @Test
    fun apkScanSkipsAppDataAndMarksSplitFolders() {
        file("Download/Game.apk", 10)
        file("Download/readme.txt", 10)
        file("bundle/base.apk", 10)
        file("bundle/config.arm64.apk", 10)
        file("Android/data/other/Hidden.apk", 10)
        file(".thumbnails/Thumb.apk", 10)
        val items = scan()
        assertEquals(listOf("base", "config.arm64", "Game"), items.map { it.getString("name") })
        assertEquals(listOf(true, true, false), items.map { it.getBoolean("split") })
        assertTrue(items.all { it.getBoolean("invalid") && it.getString("kind") == "apk" })
        assertEquals("Download", items[2].getString("pathHint"))
    }

    @Test
    fun prepareSourceHashesMd5AndChunkTree() {
        val bytes = ByteArray(CHUNK + 1) { (it % 251).toByte() }
        file("big.apk", 0).writeBytes(bytes)
        file("empty.apk", 0)
        val ids = scan().associate { it.getString("fileName") to it.getString("sourceId") }
        assertFalse(manager.prepareSource("unknown", "t0"))

        assertTrue(manager.prepareSource(ids.getValue("big.apk"), "t1"))
        val big = awaitEvent { it.optString("taskId") == "t1" }
        assertEquals("prepared", big.getString("type"))
        assertEquals("sha256-tree-v1", big.getString("hashAlgorithm"))
        assertEquals(hex("MD5", bytes), big.getString("md5"))
        val chunks = sha256(bytes.copyOfRange(0, CHUNK)) + sha256(bytes.copyOfRange(CHUNK, CHUNK + 1))
        assertEquals(hex("SHA-256", chunks), big.getString("contentHash"))
        assertEquals(CHUNK + 1L, big.getLong("size"))

        // An empty file hashes one empty chunk; a whole chunk gets no extra empty one.
        assertTrue(manager.prepareSource(ids.getValue("empty.apk"), "t2"))
        assertEquals(hex("SHA-256", sha256(ByteArray(0))), awaitEvent { it.optString("taskId") == "t2" }.getString("contentHash"))
        file("big.apk", 0).writeBytes(bytes.copyOf(CHUNK))
        assertTrue(manager.prepareSource(ids.getValue("big.apk"), "t3"))
        assertEquals(hex("SHA-256", sha256(bytes.copyOf(CHUNK))), awaitEvent { it.optString("taskId") == "t3" }.getString("contentHash"))
    }

    @Test
    fun uploadSourcePutsTheWholeFile() {
        val bytes = ByteArray(300_000) { it.toByte() }
        val id = scannedSource(bytes)
        val received = serve(200)
        assertFalse(manager.uploadSource(id, "ftp://127.0.0.1/up", "t1"))
        assertTrue(manager.uploadSource(id, url(), "t1"))
        assertEquals(100, awaitEvent { it.getString("type") == "uploaded" }.getInt("percent"))
        assertArrayEquals(bytes, received.single())
        val percents = events().filter { it.getString("type") == "progress" }.map { it.getInt("percent") }
        assertEquals(percents.distinct().sorted(), percents)
        assertEquals(100, percents.last())
    }

    @Test
    fun uploadErrorStatusGivesErrorWithBody() {
        val id = scannedSource(ByteArray(10))
        serve(403)
        assertTrue(manager.uploadSource(id, url(), "t1"))
        val error = awaitEvent { it.getString("type") == "error" }
        assertEquals("native_upload_failed", error.getString("code"))
        assertEquals("t1", error.getString("taskId"))
        assertTrue(error.getString("message"), error.getString("message").endsWith("HTTP 403: denied"))
    }

    @Test
    fun uploadSourcePartPutsOnlyItsRange() {
        val bytes = ByteArray(1000) { it.toByte() }
        val id = scannedSource(bytes)
        val received = serve(200)
        assertFalse(manager.uploadSourcePart(id, url(), "t1", 0, 0, 10))
        assertFalse(manager.uploadSourcePart(id, url(), "t1", 1, -1, 10))
        assertFalse(manager.uploadSourcePart(id, url(), "t1", 1, 0, 0))
        assertFalse(manager.uploadSourcePart(id, url(), "t1", 1, 900, 101))
        assertTrue(manager.uploadSourcePart(id, url(), "t1", 2, 900, 100))
        val done = awaitEvent { it.getString("type") == "partUploaded" }
        assertEquals(2, done.getInt("partNumber"))
        assertEquals(100, done.getLong("loaded"))
        assertArrayEquals(bytes.copyOfRange(900, 1000), received.single())
        assertEquals(100, events().last { it.getString("type") == "partProgress" }.getInt("percent"))
    }

    @Test
    fun shutdownMakesLaterCallsFail() {
        val id = scannedSource(ByteArray(10))
        manager.shutdown()
        assertFalse(manager.prepareSource(id, "t1"))
        assertFalse(manager.uploadSource(id, "http://127.0.0.1/", "t1"))
        assertFalse(manager.uploadSourcePart(id, "http://127.0.0.1/", "t1", 1, 0, 1))
    }

    private fun install(packageName: String, label: String, flags: Int, base: File, vararg splits: File) {
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                this.flags = flags
                nonLocalizedLabel = label
                sourceDir = base.path
                splitSourceDirs = splits.map { it.path }.toTypedArray().takeIf { it.isNotEmpty() }
            }
        })
    }

    private fun allowAllFiles() = allFilesAccess(AppOpsManager.MODE_ALLOWED)

    private fun allFilesAccess(mode: Int) = RuntimeEnvironment.getApplication().let {
        it.getSystemService(AppOpsManager::class.java).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, it.applicationInfo.uid, it.packageName, mode)
    }

    private fun file(path: String, size: Int) = File(storage, path).apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(size))
    }

    private fun scan(): List<JSONObject> {
        allowAllFiles()
        manager.scanApks("scan")
        val items = awaitEvent { it.optString("requestId") == "scan" }.getJSONArray("items")
        return (0 until items.length()).map(items::getJSONObject)
    }

    private fun scannedSource(bytes: ByteArray): String {
        file("up.apk", 0).writeBytes(bytes)
        return scan().single().getString("sourceId")
    }

    private fun serve(status: Int): List<ByteArray> {
        val received = java.util.concurrent.CopyOnWriteArrayList<ByteArray>()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                received += exchange.requestBody.readBytes()
                val body = if (status == 200) ByteArray(0) else "denied".toByteArray()
                exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        return received
    }

    private fun url() = "http://127.0.0.1:${server!!.address.port}/bucket/up.apk"

    private fun events() = ShadowLog.getLogsForTag("CloudPhone").map { JSONObject(it.msg) }

    private fun awaitEvent(match: (JSONObject) -> Boolean): JSONObject {
        repeat(500) {
            events().firstOrNull(match)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no such event in ${events()}")
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun hex(algorithm: String, bytes: ByteArray) =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val CHUNK = 2 * 1024 * 1024
    }
}
