package com.belvanex.easyfacebookdownloader

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale

/** The query parameters with which the page asks for a byte range of a video file. */
private val byteRange = Regex("(?<=[?&])(bytestart|byteend)=[^&]*&?")

/**
 * The in-app browser: the mobile Facebook site in a WebView that keeps its login cookies. The
 * detector script (assets/detector.js) finds the page's videos and reports them through
 * [DetectorBridge]; video files that the page itself requests are reported as "Network" streams.
 */
@Composable
fun BrowserScreen(url: String, foundCount: Int, onClose: () -> Unit, onVideoFound: (FoundVideo) -> Unit) {
    var status by remember { mutableStateOf("Loading...") }
    val currentOnVideoFound by rememberUpdatedState(onVideoFound)
    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(status, Modifier.weight(1f), fontSize = 13.sp, maxLines = 2)
            Text("Found: $foundCount", fontWeight = FontWeight.Bold)
            Button(onClick = onClose) { Text("Close") }
        }
        // A new url (a link shared while the browser is open) gets a new WebView.
        key(url) {
            AndroidView(
                factory = { context -> createWebView(context, url, { status = it }, { currentOnVideoFound(it) }) },
                modifier = Modifier.fillMaxWidth().weight(1f)
            )
        }
    }
}

@SuppressLint("SetJavaScriptEnabled")
private fun createWebView(
    context: Context,
    url: String,
    onStatus: (String) -> Unit,
    onVideoFound: (FoundVideo) -> Unit
) = WebView(context).apply {
    val detector = context.assets.open("detector.js").bufferedReader().use { it.readText() }
    val main = Handler(Looper.getMainLooper())
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.userAgentString = FacebookUrl.MOBILE_UA
    // Kept cookies keep a login made here, and Downloader sends them with its requests.
    CookieManager.getInstance().setAcceptCookie(true)
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
    addJavascriptInterface(DetectorBridge({ json -> FoundVideo.fromJson(json)?.let(onVideoFound) }, onStatus), "EasyBridge")
    webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val mobile = FacebookUrl.rewriteForWebView(request.url.toString()) ?: return false
            view.loadUrl(mobile)
            return true
        }

        override fun onPageFinished(view: WebView, url: String?) {
            view.evaluateJavascript(detector, null)
        }

        // Runs on a WebView thread; the request itself goes on unchanged.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val media = request.url.toString()
            if (FacebookUrl.isDirectMedia(media) && request.url.path.orEmpty().lowercase(Locale.ROOT).endsWith(".mp4")) {
                val wholeFile = media.replace(byteRange, "").trimEnd('&', '?')
                main.post { onVideoFound(FoundVideo("", listOf("Network" to wholeFile), emptyList())) }
            }
            return null
        }
    }
    loadUrl(url)
}
