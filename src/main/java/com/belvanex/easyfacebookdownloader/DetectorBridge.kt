package com.belvanex.easyfacebookdownloader

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Receives detected media and status messages from the in-app browser.
 * @JavascriptInterface methods run on a WebView binder thread, so everything is
 * marshalled to the main thread.
 */
class DetectorBridge(
    private val videoSink: (String) -> Unit,
    private val statusSink: (String) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onVideo(json: String) {
        // The sink runs on the main thread, so it may change Compose state and lists.
        main.post { videoSink(json) }
    }

    @JavascriptInterface
    fun onStatus(text: String) {
        // Status text is cut to 200 characters before reaching the sink.
        main.post { statusSink(text.take(200)) }
    }
}
