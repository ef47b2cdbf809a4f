package com.belvanex.easyfacebookdownloader

import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Stands in for Android's media provider, whose MediaStore.Downloads takes videos: Robolectric's
 *  own puts none under Download/. Keeps each row's values, and its file in the cache folder. */
class MediaStoreStandIn : ContentProvider() {
    val rows = mutableMapOf<Uri, ContentValues>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, rows.size + 1L).also { rows[it] = ContentValues(values) }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        rows.getValue(uri).putAll(values)
        return 1
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File(context!!.cacheDir, "media${uri.lastPathSegment}"), ParcelFileDescriptor.parseMode(mode))
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
}

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val state = AppState()
    private val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    private val video = ByteArray(20_000) { it.toByte() }

    /** Stands in for Facebook's video servers: /NNN answers HTTP NNN, /page a web page,
     *  /tiny.mp4 too few bytes, /slow.mp4 a trickle; anything else is a video. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = if (path == "/tiny.mp4") video.copyOf(100) else video
            exchange.responseHeaders.add("Content-Type", if (path == "/page") "text/html" else "video/mp4")
            exchange.sendResponseHeaders(path.drop(1).toIntOrNull() ?: 200, body.size.toLong())
            exchange.responseBody.use { out ->
                if (path == "/slow.mp4") body.forEach { out.write(it.toInt()); out.flush(); Thread.sleep(1) }
                else out.write(body)
            }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After fun stop() {
        closeApps()
        server.stop(0)
    }

    /** Shows EasyApp with [option] found, taps Download and waits until the download ends. */
    private fun download(option: FoundVideo) {
        launchApp().onActivity { it.setContent { EasyApp(state) } }
        state.addVideo(option)
        compose.onNodeWithText("Download").performScrollTo().performClick()
        await { !state.busy }
    }

    /** Runs what the download posts to the main thread until [done], for at most ten seconds. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        compose.waitForIdle()
    }

    private fun savedBytes() = app.contentResolver.openInputStream(state.lastSaved!!.uri)!!.use { it.readBytes() }

    @Test fun downloadSavesTheVideoToDownloads() {
        state.fileName = " My clip! "
        download(FoundVideo("", listOf("HD" to "$base/video.mp4"), emptyList()))
        val saved = state.lastSaved!!
        assertTrue(saved.displayName, saved.displayName.matches(Regex("My_clip__\\d+\\.mp4")))
        assertEquals("Saved to Downloads/EasyFacebookDownloader/${saved.displayName}", state.info)
        assertArrayEquals(video, savedBytes())
        val row = media.rows.getValue(saved.uri)
        assertTrue(saved.uri.toString().startsWith("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/"))
        assertEquals("Download/EasyFacebookDownloader", row.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertEquals("video/mp4", row.getAsString(MediaStore.Downloads.MIME_TYPE))
        assertEquals(saved.displayName, row.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals(0, row.getAsInteger(MediaStore.Downloads.IS_PENDING))
        compose.onNodeWithText("Play").assertExists()
        compose.onNodeWithText("Share").assertExists()
    }

    @Test fun videoWithSeparateSoundIsSavedWithoutSoundWhenItCannotBeMerged() {
        download(FoundVideo("", emptyList(), listOf(
            DashTrack(false, "720p", 720, 900_000, "$base/v720.mp4"),
            DashTrack(true, "Audio", 0, 64_000, "$base/a.mp4"))))
        assertEquals("720p - merged with sound", state.selected?.label)
        assertTrue(state.info, state.info.endsWith("\nSound could not be merged on this phone, so the video was saved without sound."))
        assertArrayEquals(video, savedBytes())
    }

    @Test fun eachDownloadFailureIsExplained() {
        mapOf(
            "/404" to "The video link has expired (HTTP 404). Tap Find Video again to get a fresh link.",
            "/500" to "Server refused the download (HTTP 500).",
            "/page" to "Facebook returned a web page instead of a video. Log in inside the browser and try again.",
            "/tiny.mp4" to "The downloaded file is empty. Try again.",
        ).forEach { (path, message) ->
            closeApps()
            state.resetResults()
            download(FoundVideo("", listOf("SD" to base + path), emptyList()))
            assertEquals(message, state.info)
            assertEquals(null, state.lastSaved)
        }
    }

    @Test fun cancelStopsTheDownloadAndRemovesItsFiles() {
        launchApp().onActivity { it.setContent { EasyApp(state) } }
        state.addVideo(FoundVideo("", listOf("SD" to "$base/slow.mp4"), emptyList()))
        compose.onNodeWithText("Download").performScrollTo().performClick()
        await { state.progressText.startsWith("Downloading") }
        compose.onNodeWithText("Cancel").performScrollTo().performClick()
        assertEquals("Download cancelled.", state.info)
        val dl = File(app.cacheDir, "dl")
        await { dl.list().isNullOrEmpty() }
        assertEquals(null, state.lastSaved)
    }

    @Test fun muxerJoinsVideoAndSoundTracks() {
        val dir = app.cacheDir
        val videoFile = File(dir, "v.mp4").apply { writeBytes(video) }
        val audioFile = File(dir, "a.mp4").apply { writeBytes(video) }
        val out = File(dir, "m.mp4")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(videoFile.path),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), byteArrayOf(1, 2, 3))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audioFile.path),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 2), byteArrayOf(4, 5))
        Muxer.mux(videoFile, audioFile, out)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), out.readBytes())
        // The sound file has no video track, so the video file's place cannot be taken by it.
        try {
            Muxer.mux(audioFile, audioFile, out)
            fail("a file with no video track was muxed")
        } catch (e: IllegalArgumentException) {
            assertEquals("No video track found.", e.message)
        }
    }

    @Test fun playOpensTheSavedVideo() {
        download(FoundVideo("", listOf("HD" to "$base/video.mp4"), emptyList()))
        compose.onNodeWithText("Play").performScrollTo().performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(state.lastSaved!!.uri, intent.data)
        assertEquals("video/mp4", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun shareGoesToWhatsAppOrTheChooser() {
        download(FoundVideo("", listOf("HD" to "$base/video.mp4"), emptyList()))
        compose.onNodeWithText("Share").performScrollTo().performClick()
        val sent = shadowOf(app).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals(state.lastSaved!!.uri, sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // With no WhatsApp installed, the system's chooser opens.
        val chooser = ComponentName("android", "Chooser")
        shadowOf(app.packageManager).addActivityIfNotPresent(chooser)
        shadowOf(app.packageManager).addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(app).checkActivities(true)
        compose.onNodeWithText("Share").performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
    }
}
