/*
 * Holds the video encoder settings used when publishing the camera, and builds an ordered,
 * duplicate-free list of profiles to try in turn.
 */
package com.minovel.cloudphone

internal data class CameraVideoProfile(
    val width: Int,
    val height: Int,
    val fps: Int,
    val baseline: Boolean,
    val software: Boolean = false,
    val bitrate: Int = 4_000_000
) {
    companion object {
        // For each target size, picks the largest supported even resolution that fits, then builds hardware variants and, when available, low-resolution software fallbacks.
        fun candidates(resolutions: List<Pair<Int, Int>>, softwareAvailable: Boolean, settings: CameraPublishProfile = CameraPublishProfile()): List<CameraVideoProfile> {
            // Keeps only positive, even dimensions and drops repeated sizes, leaving the input
            // order otherwise unchanged.
            val ordered = resolutions.distinct().filter { (w, h) -> w > 0 && h > 0 && w % 2 == 0 && h % 2 == 0 }
            // Targets larger than the configured size are skipped, and each remaining target maps
            // to the largest-area supported size that fits it. Example: settings 1280x720 with
            // 1920x1080, 1280x720, 800x600 and 640x480 supported gives [1280x720, 640x480]; the
            // 320x240 target finds nothing and is dropped.
            val largest = listOf(settings.width to settings.height, 1280 to 720, 640 to 480, 320 to 240).filter { (w, h) -> w <= settings.width && h <= settings.height }.mapNotNull { (w, h) -> ordered.filter { (rw, rh) -> rw <= w && rh <= h }.maxByOrNull { it.first * it.second } }.distinct()
            // Each size gets three hardware profiles: baseline at full fps, then non-baseline at
            // full fps, then non-baseline capped at 15 fps. Software profiles come last and only
            // for sizes up to 640x480. At 15 fps or less, the capped profile equals the previous
            // one and is removed.
            return (largest.flatMap { (w, h) -> listOf(CameraVideoProfile(w, h, settings.fps, true, false, settings.videoBitrateKbps * 1_000), CameraVideoProfile(w, h, settings.fps, false, false, settings.videoBitrateKbps * 1_000), CameraVideoProfile(w, h, minOf(15, settings.fps), false, false, settings.videoBitrateKbps * 1_000)) } + if (softwareAvailable) largest.filter { (w, h) -> w <= 640 && h <= 480 }.map { (w, h) -> CameraVideoProfile(w, h, minOf(15, settings.fps), false, true, settings.videoBitrateKbps * 1_000) } else emptyList()).distinct()
        }
    }
}
