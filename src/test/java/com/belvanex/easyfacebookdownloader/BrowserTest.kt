package com.belvanex.easyfacebookdownloader

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun closeApp() = closeApps()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun idleFor(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    @Test fun detectedVideosAreListedAndTheBrowserClosesItself() {
        val scenario = launchApp()
        compose.find("https://www.facebook.com/watch/?v=987")
        val webView = compose.webView(scenario)!!
        assertEquals("https://m.facebook.com/watch/?v=987", shadowOf(webView).lastLoadedUrl)
        assertEquals(FacebookUrl.MOBILE_UA, webView.settings.userAgentString)
        assertTrue(webView.settings.javaScriptEnabled)
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        assertEquals(File("src/main/assets/detector.js").readText(), shadowOf(webView).lastEvaluatedJavascript)

        val bridge = shadowOf(webView).getJavascriptInterface("EasyBridge") as DetectorBridge
        bridge.onStatus("Found 1 video(s) on this page.")
        bridge.onVideo("""{"id":"987","prog":[{"q":"HD","u":"https://video.fbcdn.net/hd.mp4"}],"dash":[]}""")
        idleFor(0)
        compose.onNodeWithText("Found 1 video(s) on this page.").assertExists()
        compose.onNodeWithText("Found: 1").assertExists()
        compose.onNodeWithText("HD - with sound").assertExists()
        idleFor(1400)
        assertNotNull(compose.webView(scenario))
        idleFor(100)
        assertNull(compose.webView(scenario))
    }

    @Test fun aNetworkStreamIsListedAndTheBrowserStaysOpen() {
        val state = AppState()
        val scenario = launchApp().onActivity { it.setContent { EasyApp(state) } }
        compose.find("https://m.facebook.com/reel/5")
        val webView = compose.webView(scenario)!!
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(
            webView, request("https://video.xx.fbcdn.net/o1/v/clip.mp4?oh=1&bytestart=0&byteend=999&_nc=2"))
        assertNull(response)
        idleFor(1500)
        compose.onNodeWithText("Network stream (sound not guaranteed)").assertExists()
        assertNotNull(compose.webView(scenario))
        // The page asked for a byte range; the whole file is listed.
        assertEquals("https://video.xx.fbcdn.net/o1/v/clip.mp4?oh=1&_nc=2", state.options.single().videoUrl)
    }

    @Test fun aDesktopLinkIsRewrittenInPlace() {
        val scenario = launchApp()
        compose.onNodeWithText("Facebook").performClick()
        val webView = compose.webView(scenario)!!
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.facebook.com/groups/1/")))
        assertEquals("https://m.facebook.com/groups/1/", shadowOf(webView).lastLoadedUrl)
        assertEquals(false, client.shouldOverrideUrlLoading(webView, request("https://m.facebook.com/groups/1/")))
    }

    /** Runs the detector script on [page] in Rhino, with [videoSrc] as the page's one <video>. */
    private fun detect(page: String, videoSrc: String?): List<String> {
        val cx = Context.enter()
        try {
            cx.languageVersion = Context.VERSION_ES6
            val scope = cx.initStandardObjects()
            val sent = mutableListOf<String>()
            ScriptableObject.putProperty(scope, "page", page)
            ScriptableObject.putProperty(scope, "videoSrc", videoSrc)
            ScriptableObject.putProperty(scope, "sent", Context.javaToJS(sent, scope))
            cx.evaluateString(scope, """
                var window = this;
                var document = { documentElement: { innerHTML: page },
                  querySelectorAll: function () { return videoSrc ? [{ currentSrc: videoSrc }] : []; } };
                var EasyBridge = { onVideo: function (json) { sent.add(String(json)); }, onStatus: function () {} };
                """, "page", 1, null)
            cx.evaluateString(scope, File("src/main/assets/detector.js").readText(), "detector.js", 1, null)
            return sent
        } finally {
            Context.exit()
        }
    }

    @Test fun detectorFindsProgressiveAndDashStreams() {
        val page = """<div><script>{"video_id":"987","playable_url":"https:\/\/video.fbcdn.net\/sd.mp4?a=1\u0026b=2",""" +
            """"playable_url_quality_hd":"https:\/\/video.fbcdn.net\/hd.mp4","dash_manifest":"\u003CMPD>\u003CPeriod>""" +
            """\u003CAdaptationSet mimeType=\"video\/mp4\">\u003CRepresentation bandwidth=\"900000\" height=\"720\" FBQualityLabel=\"720p\">""" +
            """\u003CBaseURL>https:\/\/video.fbcdn.net\/v720.mp4?x=1&amp;y=2\u003C\/BaseURL>\u003C\/Representation>\u003C\/AdaptationSet>""" +
            """\u003CAdaptationSet mimeType=\"audio\/mp4\">\u003CRepresentation bandwidth=\"64000\">""" +
            """\u003CBaseURL>https:\/\/video.fbcdn.net\/a.mp4\u003C\/BaseURL>\u003C\/Representation>\u003C\/AdaptationSet>""" +
            """\u003C\/Period>\u003C\/MPD>"}</script></div>"""
        assertEquals(listOf(
            FoundVideo("987",
                listOf("SD" to "https://video.fbcdn.net/sd.mp4?a=1&b=2", "HD" to "https://video.fbcdn.net/hd.mp4"),
                listOf(DashTrack(false, "720p", 720, 900_000, "https://video.fbcdn.net/v720.mp4?x=1&y=2"),
                    DashTrack(true, "Audio", 0, 64_000, "https://video.fbcdn.net/a.mp4"))),
            FoundVideo("", listOf("Standard" to "https://video.fbcdn.net/page.mp4"), emptyList()),
        ), detect(page, "https://video.fbcdn.net/page.mp4").map { FoundVideo.fromJson(it) })
        assertEquals(emptyList<String>(), detect("<p>No video here</p>", "blob:https://m.facebook.com/1"))
    }
}
