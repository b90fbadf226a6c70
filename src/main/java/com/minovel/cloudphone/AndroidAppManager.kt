/*
 * Finds installable app packages on the device and serves them to a caller that speaks in JSON
 * events. It lists user-visible installed apps or scans external storage for .apk files, registers
 * each file under a random source id, then hashes a registered file or uploads it by HTTP PUT,
 * either whole or as a byte range. Long tasks run on a shared thread pool and report back only
 * through emitEvent, keyed by requestId or taskId. Listing or scanning must run first, because
 * prepareSource and the upload methods return false for ids missing from the sources map; shutdown
 * stops the pool and drops every id.
 */
package com.minovel.cloudphone

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class AndroidAppManager(
    private val activity: AppCompatActivity,
    private val emitEvent: (JSONObject) -> Unit
) {
    /**
     * A registered file plus the name to report for it; kind is "installed" or "apk" and lets
     * clearSources drop one listing's entries without touching the other's.
     */
    private data class AppSource(val file: File, val fileName: String, val kind: String)

    companion object {
        /**
         * Checked only when the system defines this permission as dangerous; see
         * isRuntimePermission.
         */
        const val VENDOR_INSTALLED_APPS_PERMISSION = "com.android.permission.GET_INSTALLED_APPS"

        // Size of each chunk hashed separately for the "sha256-tree-v1" content hash.
        private const val HASH_CHUNK_SIZE: Int = 2 * 1024 * 1024
    }

    private val packageManager = activity.packageManager
    /**
     * Maps random source ids to files; it is concurrent because pool threads register and clear
     * entries while the caller's thread looks them up. An id stays valid until the next listing of
     * the same kind, or until shutdown.
     */
    private val sources = ConcurrentHashMap<String, AppSource>()
    /**
     * Up to four tasks (listings, hashes, whole uploads, parts) run at once, so their events can
     * interleave and callers must match them by requestId, taskId and partNumber.
     */
    private val executor = Executors.newFixedThreadPool(4)

    /**
     * On API 30 (R) and above, storage counts as granted only with all-files access; below that
     * the READ_EXTERNAL_STORAGE grant decides. The installed-apps permission counts as granted
     * whenever the system does not define it as dangerous, including when the permission is
     * unknown.
     */
    fun permissionState(): JSONObject {
        val storageGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
        val installedAppsGranted = !isRuntimePermission(VENDOR_INSTALLED_APPS_PERMISSION) ||
            ContextCompat.checkSelfPermission(
                activity,
                VENDOR_INSTALLED_APPS_PERMISSION
            ) == PackageManager.PERMISSION_GRANTED
        return JSONObject().apply {
            put("apiLevel", Build.VERSION.SDK_INT)
            put("storageGranted", storageGranted)
            put("installedAppsGranted", installedAppsGranted)
            put("needsStoragePermission", !storageGranted)
            put("needsInstalledAppsPermission", !installedAppsGranted)
        }
    }

    /**
     * Builds the list for a runtime permission request. Storage is included only below API 30,
     * because from API 30 it is granted through the settings screen instead, and each permission
     * is included only if not yet granted; an empty array means there is nothing to request.
     */
    fun requiredRuntimePermissions(
        includeStorage: Boolean,
        includeInstalledApps: Boolean
    ): Array<String> {
        val permissions = mutableListOf<String>()
        if (includeStorage && Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions += Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (includeInstalledApps &&
            isRuntimePermission(VENDOR_INSTALLED_APPS_PERMISSION) &&
            ContextCompat.checkSelfPermission(
                activity,
                VENDOR_INSTALLED_APPS_PERMISSION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions += VENDOR_INSTALLED_APPS_PERMISSION
        }
        return permissions.distinct().toTypedArray()
    }

    fun needsAllFilesAccess(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            !Environment.isExternalStorageManager()
    }

    /**
     * Tries the per-app all-files screen first, then the general all-files list, then the app
     * details page, and stops at the first that starts. Returns true at once when access is not
     * needed, and false only when all three intents throw.
     */
    fun openAllFilesAccessSettings(): Boolean {
        if (!needsAllFilesAccess()) return true
        val uri = Uri.parse("package:${activity.packageName}")
        val intents = listOf(
            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri),
            Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        )
        for (intent in intents) {
            try {
                activity.startActivity(intent)
                return true
            } catch (e: Exception) {
            }
        }
        return false
    }

    /**
     * Returns false instead of throwing when starting the details screen fails.
     */
    fun openAppDetailsSettings(): Boolean {
        return try {
            activity.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${activity.packageName}")
                )
            )
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Pushes the current permissionState to the caller as a "permission" event.
     */
    fun notifyPermissionState() {
        emitEvent(
            JSONObject().apply {
                put("type", "permission")
                put("state", permissionState())
            }
        )
    }

    /**
     * Runs on the pool and answers with exactly one list event or one error event carrying
     * requestId. Earlier "installed" ids are removed first, so ids from a previous listing stop
     * working for prepare and upload.
     */
    fun loadInstalledApps(requestId: String) {
        executor.execute {
            try {
                clearSources("installed")
                val apps = JSONArray()
                // Items are sorted case-insensitively by label; packages without application info
                // or without a base APK that is a regular file are left out.
                packageManager.getInstalledPackages(0)
                    .filter { isUserVisiblePackage(it) }
                    .sortedBy { packageLabel(it).lowercase(Locale.getDefault()) }
                    .forEach { pkg ->
                        val appInfo = pkg.applicationInfo ?: return@forEach
                        val baseApk = appInfo.sourceDir?.let(::File) ?: return@forEach
                        if (!baseApk.isFile) return@forEach
                        // Blank split paths are dropped. Splits count toward size and the split
                        // flag, but only the base APK is registered, so preparing or uploading
                        // this source reads the base file alone.
                        val splitFiles = appInfo.splitSourceDirs
                            ?.mapNotNull { path -> path.takeIf(String::isNotBlank)?.let(::File) }
                            ?: emptyList()
                        // For example, a 30 MB base with two 1 MB splits reports a size of 32 MB,
                        // while the registered file holds 30 MB.
                        val size = baseApk.length() + splitFiles.sumOf { file -> file.length() }
                        val sourceId = registerSource(
                            file = baseApk,
                            fileName = buildApkFileName(packageLabel(pkg), pkg.packageName),
                            kind = "installed"
                        )
                        apps.put(
                            JSONObject().apply {
                                put("sourceId", sourceId)
                                put("kind", "installed")
                                put("name", packageLabel(pkg))
                                put("packageName", pkg.packageName)
                                put("versionName", pkg.versionName ?: "")
                                put(
                                    "versionCode",
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        pkg.longVersionCode
                                    } else {
                                        @Suppress("DEPRECATION")
                                        pkg.versionCode.toLong()
                                    }
                                )
                                put("fileName", buildApkFileName(packageLabel(pkg), pkg.packageName))
                                put("size", size)
                                put("split", splitFiles.isNotEmpty())
                                put("invalid", false)
                                // A failed icon load yields an empty string instead of failing the
                                // whole listing.
                                put("icon", drawableToDataUri(runCatching { appInfo.loadIcon(packageManager) }.getOrNull()))
                            }
                        )
                    }
                emitList(requestId, apps)
            } catch (e: Exception) {
                emitError(
                    requestId = requestId,
                    code = "read_installed_failed",
                    message = e.message ?: "读取已安装应用失败"
                )
            }
        }
    }

    /**
     * Checks storage access on the pool thread and replies with storage_permission_required
     * instead of scanning when access is missing. A scan replaces only the "apk" sources, so
     * installed-app ids stay valid.
     */
    fun scanApks(requestId: String) {
        executor.execute {
            try {
                if (!permissionState().optBoolean("storageGranted")) {
                    emitError(
                        requestId = requestId,
                        code = "storage_permission_required",
                        message = "请先授予文件访问权限"
                    )
                    return@execute
                }
                clearSources("apk")
                val apks = mutableListOf<JSONObject>()
                // Each root is walked breadth-first, and scanRoot appends one object per .apk
                // file, unparsable ones included.
                for (root in externalStorageRoots()) {
                    scanRoot(root, apks)
                }
                apks.sortBy { it.optString("name").lowercase(Locale.getDefault()) }
                emitList(requestId, JSONArray(apks))
            } catch (e: Exception) {
                emitError(
                    requestId = requestId,
                    code = "scan_apk_failed",
                    message = e.message ?: "扫描安装包失败"
                )
            }
        }
    }

    /**
     * Returns false synchronously for an unknown id; otherwise it returns true, and the result
     * arrives later as a prepared or error event for taskId. In one pass over the file it computes
     * an MD5 of the whole file and a two-level hash: SHA-256 of each 2 MiB chunk, then SHA-256
     * over the chunk digests in order.
     */
    fun prepareSource(sourceId: String, taskId: String): Boolean {
        val source = sources[sourceId] ?: return false
        executor.execute {
            try {
                val md5 = MessageDigest.getInstance("MD5")
                val chunkHash = MessageDigest.getInstance("SHA-256")
                val contentHash = MessageDigest.getInstance("SHA-256")
                var chunkFilled = 0
                source.file.inputStream().use { input ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        md5.update(buffer, 0, read)

                        // A read can cross a chunk boundary, so the buffer is split. For example,
                        // with 2 MiB minus 64 KiB already in the chunk and a 128 KiB read, the
                        // first 64 KiB closes the chunk and its digest goes into contentHash, and
                        // the other 64 KiB start the next chunk.
                        var offset = 0
                        while (offset < read) {
                            val writable = minOf(read - offset, HASH_CHUNK_SIZE - chunkFilled)
                            chunkHash.update(buffer, offset, writable)
                            offset += writable
                            chunkFilled += writable
                            if (chunkFilled == HASH_CHUNK_SIZE) {
                                // digest() also resets chunkHash, so the next chunk starts from a
                                // fresh state.
                                contentHash.update(chunkHash.digest())
                                chunkFilled = 0
                            }
                        }
                    }
                }
                // Folds in the last partial chunk. An empty file still contributes one digest of
                // empty input, so its contentHash is the SHA-256 of that single digest. A file of
                // exactly 4 MiB gives two chunk digests and no extra one.
                if (chunkFilled > 0 || source.file.length() == 0L) {
                    contentHash.update(chunkHash.digest())
                }
                emitEvent(
                    JSONObject().apply {
                        put("type", "prepared")
                        put("taskId", taskId)
                        // Lower-case hex, two digits per byte.
                        put("md5", md5.digest().joinToString("") { "%02x".format(it) })
                        put("contentHash", contentHash.digest().joinToString("") { "%02x".format(it) })
                        put("hashAlgorithm", "sha256-tree-v1")
                        put("fileName", source.fileName)
                        // Size is read from the file again at this point, after hashing.
                        put("size", source.file.length())
                    }
                )
            } catch (e: Exception) {
                emitError(
                    taskId = taskId,
                    code = "read_source_failed",
                    message = e.message ?: "读取安装包失败"
                )
            }
        }
        return true
    }

    /**
     * Accepts only a known id and an http or https URL; the upload runs on the pool and reports
     * through progress, uploaded or error events for taskId.
     */
    fun uploadSource(sourceId: String, uploadUrl: String, taskId: String): Boolean {
        val source = sources[sourceId] ?: return false
        if (!uploadUrl.startsWith("https://") && !uploadUrl.startsWith("http://")) return false
        executor.execute { uploadFile(source.file, uploadUrl, taskId) }
        return true
    }

    /**
     * Validates before queueing: part numbers start at 1, and the range from offset of length
     * bytes must be non-empty and lie within the file's current length. For a 10 MB file, offset 8
     * MB with length 2 MB passes, but length 3 MB is rejected.
     */
    fun uploadSourcePart(
        sourceId: String,
        uploadUrl: String,
        taskId: String,
        partNumber: Int,
        offset: Long,
        length: Long
    ): Boolean {
        val source = sources[sourceId] ?: return false
        if (!uploadUrl.startsWith("https://") && !uploadUrl.startsWith("http://")) return false
        if (partNumber < 1 || offset < 0 || length <= 0 || offset + length > source.file.length()) {
            return false
        }
        executor.execute { uploadFilePart(source.file, uploadUrl, taskId, partNumber, offset, length) }
        return true
    }

    /**
     * Interrupts running tasks and clears every id; afterwards the pool rejects new work, so any
     * later call that queues a task throws RejectedExecutionException.
     */
    fun shutdown() {
        executor.shutdownNow()
        sources.clear()
    }

    private fun uploadFile(file: File, uploadUrl: String, taskId: String) {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 60_000
                requestMethod = "PUT"
                doOutput = true
                instanceFollowRedirects = true
                setRequestProperty("Content-Type", "application/octet-stream")
                // Fixed-length streaming sends Content-Length up front and streams the body
                // without buffering it, so the bytes written must match the file length.
                setFixedLengthStreamingMode(file.length())
            }
            var lastPercent = -1
            // Floors the total at 1 so that an empty file does not cause a division by zero.
            val total = file.length().coerceAtLeast(1L)
            FileInputStream(file).use { input ->
                connection.outputStream.use { output ->
                    val buffer = ByteArray(128 * 1024)
                    var uploaded = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        uploaded += read
                        // Progress events fire only when the whole percent changes, at most 101
                        // per upload; for example, 50 MB sent of 200 MB gives 25.
                        val percent = ((uploaded * 100) / total).toInt().coerceIn(0, 100)
                        if (percent != lastPercent) {
                            lastPercent = percent
                            emitEvent(
                                JSONObject().apply {
                                    put("type", "progress")
                                    put("taskId", taskId)
                                    put("percent", percent)
                                }
                            )
                        }
                    }
                }
            }
            // Reading responseCode completes the request. A non-2xx status becomes an IOException
            // whose message carries up to 1024 characters of the error body, and the catch turns
            // it into a native_upload_failed event.
            val status = connection.responseCode
            if (status !in 200..299) {
                val detail = runCatching {
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(1024) }
                }.getOrNull().orEmpty()
                throw IOException("OSS 上传失败 HTTP $status${if (detail.isBlank()) "" else ": $detail"}")
            }
            emitEvent(
                JSONObject().apply {
                    put("type", "uploaded")
                    put("taskId", taskId)
                    put("percent", 100)
                }
            )
        } catch (e: Exception) {
            emitError(
                taskId = taskId,
                code = "native_upload_failed",
                message = e.message ?: "OSS 上传失败"
            )
        } finally {
            // Runs on both success and failure, so the connection is always released.
            connection?.disconnect()
        }
    }

    /**
     * Sends length bytes starting at offset as one part body, with a longer read timeout than a
     * whole upload; progress is reported per part, not for the whole file.
     */
    private fun uploadFilePart(
        file: File,
        uploadUrl: String,
        taskId: String,
        partNumber: Int,
        offset: Long,
        length: Long
    ) {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 120_000
                requestMethod = "PUT"
                doOutput = true
                instanceFollowRedirects = true
                setRequestProperty("Content-Type", "application/octet-stream")
                setFixedLengthStreamingMode(length)
            }
            FileInputStream(file).use { input ->
                input.channel.position(offset)
                connection.outputStream.use { output ->
                    val buffer = ByteArray(128 * 1024)
                    var remaining = length
                    var uploaded = 0L
                    var lastPercent = -1
                    while (remaining > 0) {
                        // Each read is capped at the bytes still owed, so the body never exceeds
                        // length; hitting end of file early raises an error instead of sending a
                        // short body.
                        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        if (read < 0) throw IOException("安装包分片读取提前结束")
                        output.write(buffer, 0, read)
                        uploaded += read
                        remaining -= read
                        // For a 5 MB part after 1 MB has been sent, percent is 20; length is
                        // positive here because uploadSourcePart rejects zero.
                        val percent = ((uploaded * 100) / length).toInt().coerceIn(0, 100)
                        if (percent != lastPercent) {
                            lastPercent = percent
                            emitEvent(
                                JSONObject().apply {
                                    put("type", "partProgress")
                                    put("taskId", taskId)
                                    put("partNumber", partNumber)
                                    put("loaded", uploaded)
                                    put("total", length)
                                    put("percent", percent)
                                }
                            )
                        }
                    }
                }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                val detail = runCatching {
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(1024) }
                }.getOrNull().orEmpty()
                throw IOException("OSS 分片上传失败 HTTP $status${if (detail.isBlank()) "" else ": $detail"}")
            }
            // The final event reports loaded equal to total and carries no percent field.
            emitEvent(
                JSONObject().apply {
                    put("type", "partUploaded")
                    put("taskId", taskId)
                    put("partNumber", partNumber)
                    put("loaded", length)
                    put("total", length)
                }
            )
        } catch (e: Exception) {
            // Includes partNumber, so the caller can tell which part of a task failed.
            emitError(
                taskId = taskId,
                partNumber = partNumber,
                code = "native_upload_failed",
                message = e.message ?: "OSS 分片上传失败"
            )
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Walks the canonical root breadth-first. It skips symbolic links, the filtered directories
     * and any directory whose canonical path leaves the root, so links cannot lead the walk
     * outside the root or into a cycle.
     */
    private fun scanRoot(root: File, result: MutableList<JSONObject>) {
        val canonicalRoot = runCatching { root.canonicalFile }.getOrNull() ?: return
        if (!canonicalRoot.isDirectory) return
        val queue = ArrayDeque<File>()
        queue.add(canonicalRoot)

        while (queue.isNotEmpty()) {
            val directory = queue.removeFirst()
            // An unreadable directory yields an empty list instead of an exception.
            val children = runCatching { directory.listFiles()?.toList() }.getOrNull().orEmpty()
            // A directory counts as holding split APKs when any .apk in it is named base.apk or
            // starts with split_ or config.; every .apk in that directory then gets split=true,
            // even ones whose names do not match.
            val splitHint = children.any { child ->
                if (!child.isFile || !child.extension.equals("apk", true)) return@any false
                val name = child.name.lowercase(Locale.ROOT)
                name == "base.apk" || name.startsWith("split_") || name.startsWith("config.")
            }

            for (child in children) {
                if (child.isDirectory) {
                    if (shouldSkipDirectory(child)) continue
                    if (runCatching { Files.isSymbolicLink(child.toPath()) }.getOrDefault(false)) continue
                    val canonicalChild = runCatching { child.canonicalFile }.getOrNull() ?: continue
                    // Requiring the separator keeps a sibling such as /storage/emulated/0x from
                    // being taken as inside /storage/emulated/0.
                    if (!canonicalChild.path.startsWith(canonicalRoot.path + File.separator)) continue
                    queue.add(canonicalChild)
                    continue
                }
                if (!child.isFile || !child.extension.equals("apk", true)) continue
                result.add(parseArchive(child, splitHint))
            }
        }
    }

    /**
     * Every .apk is registered, even one the package manager cannot parse; such a file is marked
     * invalid, named after the file, and given empty package fields and an empty icon.
     */
    private fun parseArchive(file: File, splitHint: Boolean): JSONObject {
        val packageInfo = runCatching {
            packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        }.getOrNull()
        if (packageInfo == null) {
            val sourceId = registerSource(file, file.name, "apk")
            return JSONObject().apply {
                put("sourceId", sourceId)
                put("kind", "apk")
                put("name", file.nameWithoutExtension)
                put("packageName", "")
                put("versionName", "")
                put("versionCode", 0)
                put("fileName", file.name)
                put("size", file.length())
                put("split", splitHint)
                put("invalid", true)
                put("pathHint", file.parentFile?.name ?: "")
                put("icon", "")
            }
        }
        val appInfo = packageInfo.applicationInfo
        // Pointing the source paths at the archive lets loadLabel and loadIcon read resources from
        // this file, which is not installed.
        appInfo?.sourceDir = file.absolutePath
        appInfo?.publicSourceDir = file.absolutePath
        val label = runCatching {
            appInfo?.loadLabel(packageManager)?.toString()
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: file.nameWithoutExtension
        val sourceId = registerSource(file, file.name, "apk")
        return JSONObject().apply {
            put("sourceId", sourceId)
            put("kind", "apk")
            put("name", label)
            put("packageName", packageInfo.packageName ?: "")
            put("versionName", packageInfo.versionName ?: "")
            put(
                "versionCode",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                }
            )
            put("fileName", file.name)
            put("size", file.length())
            put("split", splitHint)
            put("invalid", false)
            put("pathHint", file.parentFile?.name ?: "")
            put("icon", drawableToDataUri(runCatching { appInfo?.loadIcon(packageManager) }.getOrNull()))
        }
    }

    /**
     * Starts with the primary external storage directory, then derives each volume's root from its
     * app-specific files directory by cutting the path at /Android/data/; for example,
     * /storage/sdcard1/Android/data/pkg/files gives /storage/sdcard1. File equality compares
     * paths, so a root found twice is kept once, in first-seen order.
     */
    private fun externalStorageRoots(): List<File> {
        val roots = linkedSetOf<File>()
        roots += Environment.getExternalStorageDirectory()
        activity.getExternalFilesDirs(null).forEach { appFilesDir ->
            val path = appFilesDir?.absolutePath ?: return@forEach
            val marker = path.indexOf("/Android/data/")
            if (marker > 0) roots += File(path.substring(0, marker))
        }
        return roots.toList()
    }

    /**
     * Matches substrings of the lower-cased, slash-normalised path, so any directory whose path
     * contains /android/data or /android/obb anywhere is skipped.
     */
    private fun shouldSkipDirectory(dir: File): Boolean {
        val path = dir.absolutePath.replace('\\', '/').lowercase(Locale.ROOT)
        return path.contains("/android/data") ||
            path.contains("/android/obb") ||
            dir.name.equals(".thumbnails", ignoreCase = true)
    }

    /**
     * Hides this app itself; keeps every non-system app, and keeps a system app only when it has a
     * launch intent.
     */
    private fun isUserVisiblePackage(info: PackageInfo): Boolean {
        if (info.packageName == activity.packageName) return false
        val app = info.applicationInfo ?: return false
        val userInstalled = (app.flags and ApplicationInfo.FLAG_SYSTEM) == 0
        return userInstalled || packageManager.getLaunchIntentForPackage(info.packageName) != null
    }

    /**
     * Falls back to the package name when the label fails to load or is blank.
     */
    private fun packageLabel(info: PackageInfo): String {
        return runCatching { info.applicationInfo?.loadLabel(packageManager)?.toString() }
            .getOrNull()
            .takeIf { !it.isNullOrBlank() }
            ?: info.packageName
    }

    /**
     * Each call makes a new random id, so registering the same file twice gives two different ids.
     */
    private fun registerSource(file: File, fileName: String, kind: String): String {
        val sourceId = UUID.randomUUID().toString()
        sources[sourceId] = AppSource(file, fileName, kind)
        return sourceId
    }

    private fun clearSources(kind: String) {
        sources.entries.removeIf { it.value.kind == kind }
    }

    /**
     * Replaces characters that are invalid in common file names with underscores, then trims; for
     * example, the label "A/B: C" becomes "A_B_ C.apk", and a label that trims to empty falls back
     * to packageName.
     */
    private fun buildApkFileName(label: String, packageName: String): String {
        val safeLabel = label.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        return "${safeLabel.ifEmpty { packageName }}.apk"
    }

    /**
     * Renders at 96x96 whatever the drawable's own size and encodes the result as PNG, where the
     * quality argument has no effect. Returns an empty string for null or on any failure.
     */
    private fun drawableToDataUri(drawable: Drawable?): String {
        if (drawable == null) return ""
        return runCatching {
            val size = 96
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            val bytes = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, bytes)
            bitmap.recycle()
            "data:image/png;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
        }.getOrDefault("")
    }

    /**
     * True only when the permission exists and its base protection level is dangerous; an unknown
     * permission gives false, which permissionState then treats as granted.
     */
    private fun isRuntimePermission(permission: String): Boolean {
        return try {
            val info = packageManager.getPermissionInfo(permission, 0)
            (info.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE) ==
                PermissionInfo.PROTECTION_DANGEROUS
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun emitList(requestId: String, items: JSONArray) {
        emitEvent(
            JSONObject().apply {
                put("type", "list")
                put("requestId", requestId)
                put("items", items)
            }
        )
    }

    /**
     * Optional ids are added only when given, so listing errors carry requestId, while upload
     * errors carry taskId and, for parts, partNumber.
     */
    private fun emitError(
        requestId: String? = null,
        taskId: String? = null,
        partNumber: Int? = null,
        code: String,
        message: String
    ) {
        emitEvent(
            JSONObject().apply {
                put("type", "error")
                put("code", code)
                if (requestId != null) put("requestId", requestId)
                if (taskId != null) put("taskId", taskId)
                if (partNumber != null) put("partNumber", partNumber)
                put("message", message)
            }
        )
    }
}
