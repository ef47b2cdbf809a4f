/*
 * Runs each download as its own coroutine on a shared IO scope, writing one or two streams into
 * cache files and saving the chosen file through MediaSaver. Byte counts from fetch pass through
 * report, which maps each phase onto its own slice of one overall progress bar. Every callback is
 * posted to the main thread in the order it was queued. A muxing failure falls back to the video
 * alone with a note, while cancellation is rethrown so no onDone is posted. The temporary files
 * are deleted in every outcome.
 */
package com.belvanex.easyfacebookdownloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.CookieManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Downloads a Facebook video over a single HTTP connection with a mobile browser
 * User-Agent, Referer and the WebView's cookies. When the video and its sound are
 * separate streams, both are downloaded one after the other and muxed on-device
 * by [Muxer]; the result is then saved to the public Downloads folder via [MediaSaver].
 *
 * Runs on Dispatchers.IO; reports progress via callbacks posted on the main thread.
 */
object Downloader {

    /**
     * Carries the user-facing message; fetch throws it and start hands it to onDone as a failure.
     */
    class DownloadException(message: String) : Exception(message)

    /**
     * SupervisorJob stops one failing child from cancelling the other downloads launched on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A Handler on the main looper runs posted callbacks in the order they were posted.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * @param onProgress called on the main thread: (statusLine, fraction 0f..1f; -1 if unknown)
     * @param onDone      called on the main thread with the saved result or a failure
     */
    fun start(
        context: Context,
        option: DownloadOption,
        baseName: String,
        onProgress: (String, Float) -> Unit,
        onDone: (Result<Saved>) -> Unit,
    ): Job {
        /**
         * Only the application context is captured by the coroutine, not the caller's possibly
         * short-lived context.
         */
        val appCtx = context.applicationContext
        return scope.launch {
            val tmpDir = File(appCtx.cacheDir, "dl").apply { mkdirs() }
            // A single timestamp names all three temp files so the finally block deletes exactly
            // this job's files.
            val stamp = System.currentTimeMillis()
            val videoFile = File(tmpDir, "v_$stamp.mp4")
            val audioFile = File(tmpDir, "a_$stamp.mp4")
            val mergedFile = File(tmpDir, "m_$stamp.mp4")
            // Stays as videoFile unless muxing succeeds.
            var fileToSave = videoFile
            var soundNote: String? = null
            try {
                val audioUrl = option.audioUrl
                if (audioUrl == null) {
                    // Single combined/progressive file.
                    fetch(option.videoUrl, videoFile) { done, total ->
                        report(onProgress, "Downloading", done, total, 0f, 1f)
                    }
                } else {
                    // Video first, then its sound.
                    fetch(option.videoUrl, videoFile) { done, total ->
                        report(onProgress, "Downloading video", done, total, 0f, 0.55f)
                    }
                    // The bar is split into phases: video covers 0 to 0.55, sound covers 0.55 to
                    // 0.9, and merging and saving post the fixed values 0.95 and 0.98.
                    fetch(audioUrl, audioFile) { done, total ->
                        report(onProgress, "Downloading sound", done, total, 0.55f, 0.9f)
                    }
                    // Merging is a best-effort bonus — if it fails, keep the video.
                    main.post { onProgress("Merging video and sound...", 0.95f) }
                    try {
                        Muxer.mux(videoFile, audioFile, mergedFile)
                        fileToSave = mergedFile
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The video file is still intact, so it is saved alone and the note
                        // reaches the caller through Saved.note.
                        fileToSave = videoFile
                        soundNote = "Sound could not be merged on this phone, so the video was saved without sound."
                    }
                }
                main.post { onProgress("Saving to Downloads...", 0.98f) }
                val fullName = "$baseName.mp4"
                val uri = MediaSaver.save(appCtx, fileToSave, fullName)
                val saved = Saved(uri = uri, displayName = fullName, note = soundNote)
                main.post { onDone(Result.success(saved)) }
            } catch (e: CancellationException) {
                // Cancelled — don't report as an error; just stop.
                throw e
            } catch (e: Exception) {
                // Any failure from fetch or MediaSaver ends up here and is reported exactly once.
                main.post { onDone(Result.failure(e)) }
            } finally {
                // Runs on success, failure and cancellation; deleting a file that was never
                // created just returns false.
                videoFile.delete()
                audioFile.delete()
                mergedFile.delete()
            }
        }
    }

    private fun report(
        cb: (String, Float) -> Unit,
        label: String,
        done: Long,
        total: Long,
        from: Float,
        to: Float,
    ) {
        // Example: the sound phase (0.55 to 0.9) with 5 MB done of 10 MB gives 0.55 + 0.35 × 0.5 =
        // 0.725 and the line "Downloading sound  5.0 / 10.0 MB".
        val mb = done / (1024.0 * 1024.0)
        val frac: Float
        val line: String
        if (total > 0) {
            frac = from + (to - from) * (done.toFloat() / total.toFloat())
            line = String.format(Locale.US, "%s  %.1f / %.1f MB", label, mb, total / (1024.0 * 1024.0))
        } else {
            // -1 marks the progress as unknown when the server sent no usable length.
            frac = -1f
            line = String.format(Locale.US, "%s  %.1f MB", label, mb)
        }
        main.post { cb(line, frac) }
    }

    /** Downloads [url] into [dest] over one connection, reporting (done, total) bytes at most every 150 ms. */
    private suspend fun fetch(url: String, dest: File, onBytes: (Long, Long) -> Unit) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 20_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", FacebookUrl.MOBILE_UA)
            conn.setRequestProperty("Referer", FacebookUrl.MOBILE_HOME)
            conn.setRequestProperty("Accept", "*/*")
            // Asking for no compression keeps the byte count comparable with Content-Length and
            // the saved bytes raw.
            conn.setRequestProperty("Accept-Encoding", "identity")
            // An open-ended range from byte zero may be answered with 206 instead of 200; both are
            // accepted below.
            conn.setRequestProperty("Range", "bytes=0-")
            // Sends the WebView's cookies for this URL so a session logged in through the browser
            // applies to the request.
            val cookie = CookieManager.getInstance().getCookie(url)
            if (!cookie.isNullOrBlank()) {
                conn.setRequestProperty("Cookie", cookie)
            }
            // Reading responseCode is what actually sends the request.
            val code = conn.responseCode
            if (code != 200 && code != 206) {
                throw DownloadException(
                    when (code) {
                        HttpURLConnection.HTTP_FORBIDDEN,
                        HttpURLConnection.HTTP_NOT_FOUND,
                        HttpURLConnection.HTTP_GONE,
                        -> "The video link has expired (HTTP $code). Tap Find Video again to get a fresh link."
                        else -> "Server refused the download (HTTP $code)."
                    }
                )
            }
            // A missing content type becomes an empty string and passes this check.
            val ctype = (conn.contentType ?: "").lowercase()
            if (ctype.startsWith("text/") || ctype.contains("json")) {
                throw DownloadException(
                    "Facebook returned a web page instead of a video. Log in inside the browser and try again."
                )
            }
            // This is -1 when the length header is absent, which report shows as unknown progress.
            val total = conn.contentLengthLong
            var done = 0L
            var lastTick = 0L
            conn.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // Checked once per 64 KB chunk; the CancellationException closes both
                        // streams through use and is rethrown by start.
                        coroutineContext.ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        val now = SystemClock.elapsedRealtime()
                        // lastTick starts at 0 and elapsedRealtime counts from boot, so the first
                        // chunk reports at once.
                        if (now - lastTick > 150) {
                            onBytes(done, total)
                            lastTick = now
                        }
                    }
                }
            }
            // A final report so the phase reaches its end even if the last update was throttled.
            onBytes(done, total)
            // Anything under 10,000 bytes is treated as a failed download; start's finally block
            // removes the file.
            if (done < 10_000) throw DownloadException("The downloaded file is empty. Try again.")
        } finally {
            // Runs on errors too, releasing the connection before any exception propagates.
            conn.disconnect()
        }
    }
}
