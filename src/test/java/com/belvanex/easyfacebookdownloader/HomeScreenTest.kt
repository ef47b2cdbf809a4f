package com.belvanex.easyfacebookdownloader

import android.app.Application
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Launches the app from its launcher intent, as Android does, or from [intent]. */
internal fun launchApp(intent: Intent? = null): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    return ActivityScenario.launch<MainActivity>(intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        .also { launched += it }
}

/** Closes what launchApp started, so that no activity lives on into the next test. */
internal fun closeApps() {
    launched.forEach { it.close() }
    launched.clear()
}

/** Types [text] into the link box and taps Find Video. */
internal fun ComposeTestRule.find(text: String) {
    onNodeWithText("Facebook video link").performTextReplacement(text)
    onNodeWithText("Find Video").performClick()
}

/** The in-app browser's WebView, or null while the browser is closed. */
internal fun ComposeTestRule.webView(scenario: ActivityScenario<MainActivity>): WebView? {
    waitForIdle()
    var found: WebView? = null
    fun search(v: View) {
        if (v is WebView) found = v else if (v is ViewGroup) (0 until v.childCount).forEach { search(v.getChildAt(it)) }
    }
    scenario.onActivity { search(it.window.decorView) }
    return found
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun closeApp() = closeApps()

    private fun launchWith(state: AppState) = launchApp().onActivity { it.setContent { EasyApp(state) } }

    /** Also the README's start command: it writes a picture of the screen to target/home-screen.png. */
    @Test fun startShowsTheHomeScreen() {
        val scenario = launchApp()
        compose.onNodeWithContentDescription("Easy series logo").assertIsDisplayed()
        listOf("EasyFacebookDownloader", "Facebook video link", "Paste", "Clear", "Find Video", "Status",
            "Open Downloads", "Home", "Downloads", "Facebook").forEach { compose.onNodeWithText(it).assertExists() }
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/home-screen.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }

    @Test fun pastePutsTheClipboardTextInTheBox() {
        launchApp()
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("link", "https://fb.watch/abc/"))
        compose.onNodeWithText("Paste").performClick()
        compose.onNodeWithText("https://fb.watch/abc/").assertExists()
    }

    @Test fun clearEmptiesTheBoxAndTheResults() {
        launchApp()
        compose.find("https://video.xx.fbcdn.net/v/clip.mp4?x=1")
        compose.onNodeWithText("Choose quality").assertExists()
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithText("https://video.xx.fbcdn.net/v/clip.mp4?x=1").assertDoesNotExist()
        compose.onNodeWithText("Choose quality").assertDoesNotExist()
    }

    @Test fun findShowsEachOutcome() {
        val scenario = launchApp()
        compose.onNodeWithText("Find Video").performClick()
        assertEquals("https://m.facebook.com/", shadowOf(compose.webView(scenario)).lastLoadedUrl)
        compose.onNodeWithText("Close").performClick()
        assertEquals(null, compose.webView(scenario))

        compose.find("Look at this https://web.facebook.com/reel/123?s=1.")
        assertEquals("https://m.facebook.com/reel/123?s=1", shadowOf(compose.webView(scenario)).lastLoadedUrl)
        compose.onNodeWithText("Close").performClick()

        compose.find("no link here")
        compose.onNodeWithText("Please paste a link that starts with https://").assertExists()
        compose.find("https://example.com/watch/1")
        compose.onNodeWithText("This does not look like a Facebook link.").assertExists()
        compose.find("https://cdn.example.com/files/clip.mp4")
        compose.onNodeWithText("Direct link - with sound").assertExists()
    }

    @Test fun optionsOfSeveralVideosAreGroupedAndTheChoiceKept() {
        val state = AppState()
        launchWith(state)
        state.addVideo(FoundVideo("1", listOf("SD" to "https://a.fbcdn.net/1.mp4"), emptyList()))
        state.addVideo(FoundVideo("2", listOf("HD" to "https://a.fbcdn.net/2.mp4"), emptyList()))
        compose.onNodeWithText("Video 1").assertExists()
        compose.onNodeWithText("Video 2").assertExists()
        compose.onNodeWithText("HD - with sound").performClick()
        // A repeat report of a known video keeps the choice.
        state.addVideo(FoundVideo("1", listOf("HD" to "https://a.fbcdn.net/1hd.mp4"), emptyList()))
        assertEquals("https://a.fbcdn.net/2.mp4", state.selected?.videoUrl)
    }

    @Test fun fileNameIsCutTo100Characters() {
        val state = AppState()
        launchWith(state)
        state.addVideo(FoundVideo("", listOf("SD" to "https://a.fbcdn.net/1.mp4"), emptyList()))
        compose.onNodeWithText("File name").performTextReplacement("x".repeat(150))
        compose.waitForIdle()
        assertEquals("x".repeat(100), state.fileName)
    }

    @Test fun openDownloadsShowsTheDownloadsViewOrAHint() {
        launchApp()
        compose.onNodeWithText("Open Downloads").performScrollTo().performClick()
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app).checkActivities(true)
        compose.onNodeWithText("Open Downloads").performClick()
        assertEquals("Open Downloads from your phone's Files app", ShadowToast.getTextOfLatestToast())
    }

    @Test fun aSharedLinkIsFoundAtColdStartAndWhileRunning() {
        fun share(text: String) = Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        val scenario = launchApp(share("Watch this! https://fb.watch/abc/"))
        compose.onNodeWithText("https://fb.watch/abc/").assertExists()
        assertEquals("https://fb.watch/abc/", shadowOf(compose.webView(scenario)).lastLoadedUrl)

        scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, share("https://www.facebook.com/watch?v=5"))
        }
        compose.waitForIdle()
        assertEquals("https://m.facebook.com/watch?v=5", shadowOf(compose.webView(scenario)).lastLoadedUrl)
    }

    @Test fun bottomBarOpensDownloadsAndFacebook() {
        val scenario = launchApp()
        compose.onNodeWithText("Downloads").performClick()
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).nextStartedActivity.action)
        compose.onNodeWithText("Facebook").performClick()
        assertEquals("https://m.facebook.com/", shadowOf(compose.webView(scenario)).lastLoadedUrl)
    }
}
