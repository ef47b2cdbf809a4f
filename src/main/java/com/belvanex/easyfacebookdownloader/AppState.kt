/*
 * Holds the app's observable Compose state and the detection logic that fills it. find() trims the
 * pasted link and then does one of three things: it opens the in-app browser on a mobile URL, adds
 * a direct media link as a single video, or puts an error message in info. Each addVideo call
 * merges or appends a video, then rebuilds the flat options list from videos and re-checks
 * selected.
 */
package com.belvanex.easyfacebookdownloader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

/** Single source of truth for the whole app. */
class AppState {
    // ---- Detection ----
    var link by mutableStateOf("")
    var fileName by mutableStateOf("facebook_video")
    var info by mutableStateOf("Paste a Facebook video or reel link, then tap Find Video.")
    var browserOpen by mutableStateOf(false)
    var browserUrl by mutableStateOf(FacebookUrl.MOBILE_HOME)
    var autoClose by mutableStateOf(false)

    // ---- Results ----
    val videos = mutableStateListOf<FoundVideo>()
    val options = mutableStateListOf<DownloadOption>()
    var selected by mutableStateOf<DownloadOption?>(null)

    // ---- Job state ----
    var busy by mutableStateOf(false)
    var progress by mutableFloatStateOf(0f)
    var progressText by mutableStateOf("")
    var lastSaved by mutableStateOf<Saved?>(null)
    var job: Job? = null
    var closeScheduled = false

    fun resetResults() { videos.clear(); options.clear(); selected = null; lastSaved = null }

    fun addVideo(v: FoundVideo) {
        // A video that matches an existing entry is merged into it in place, so repeated reports
        // of the same video keep one entry.
        val idx = videos.indexOfFirst { it.sameVideoAs(v) }
        if (idx >= 0) {
            videos[idx] = videos[idx].merge(v)
        } else if (videos.size < 12) {
            videos.add(v)
        }
        rebuildOptions()
    }

    private fun rebuildOptions() {
        options.clear()
        videos.forEachIndexed { i, v -> options.addAll(v.toOptions("Video ${i + 1}")) }
        // Keeps the current choice if an equal option survives the rebuild; otherwise it falls
        // back to the first option, or null when there are none.
        if (selected == null || selected !in options) selected = options.firstOrNull()
        // info is left alone while a job is busy.
        if (options.isNotEmpty() && !busy)
            info = "Found ${videos.size} video(s). Choose a quality and tap Download."
    }

    /** Detection action: resolve a pasted link -> open the browser, or a direct media file,
     *  or show an error. If the box is empty it just opens Facebook so the user can browse. */
    fun find() {
        val raw = link.trim()
        if (raw.isEmpty()) { openFacebook(); return }
        val found = FacebookUrl.extractUrl(raw)
        if (found == null) { info = "Please paste a link that starts with https://"; return }

        val mobile = FacebookUrl.toMobile(found)
        if (mobile != null) {
            // Old results are cleared before the browser opens, so options from a previous link
            // don't linger.
            resetResults()
            browserUrl = mobile
            autoClose = true
            // Reset for this new auto-closing browser session.
            closeScheduled = false
            browserOpen = true
            info = "Opening the video. If Facebook asks you to log in, do it once - the video is detected automatically."
        } else if (FacebookUrl.isDirectMedia(found)) {
            resetResults()
            // The direct link goes through the same merge and option-building path as detected
            // videos.
            addVideo(FoundVideo("", listOf("Direct link" to found), emptyList()))
        } else {
            info = "This does not look like a Facebook link."
        }
    }

    /** Open the Facebook browser for manual browsing. */
    fun openFacebook() {
        browserUrl = FacebookUrl.MOBILE_HOME
        // Unlike find(), manual browsing turns autoClose off and keeps existing results.
        autoClose = false
        browserOpen = true
    }
}
