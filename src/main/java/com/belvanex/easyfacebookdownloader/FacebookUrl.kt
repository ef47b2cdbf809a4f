package com.belvanex.easyfacebookdownloader

import android.net.Uri
import java.util.Locale

/** URL helpers for Facebook links. */
object FacebookUrl {

    private val urlRegex = Regex("""https?://[^\s"'<>]+""")

    /** First http(s) URL in arbitrary shared text (share sheets often prepend text). */
    fun extractUrl(text: String): String? =
        urlRegex.find(text.trim())?.value?.trimEnd('.', ',', ')', ']', '!')

    /**
     * Callers pass a lowercased host. The leading dot in the suffix checks means only real
     * subdomains match, so "notfacebook.com" is rejected.
     */
    private fun isFacebookHost(host: String): Boolean {
        return host == "facebook.com" || host.endsWith(".facebook.com") ||
            host == "fb.com" || host.endsWith(".fb.com") || host == "fb.watch"
    }

    /** Pasted URL -> canonical https:// mobile URL (m.facebook.com). fb.watch and
     *  l.facebook.com links keep their host and only get https. null if it isn't a
     *  Facebook link. */
    fun toMobile(raw: String): String? {
        val u = extractUrl(raw) ?: return null
        val uri = runCatching { Uri.parse(u) }.getOrNull() ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (!isFacebookHost(host)) return null
        if (host == "fb.watch" || host == "l.facebook.com") {
            return uri.buildUpon().scheme("https").build().toString()
        }
        return uri.buildUpon().scheme("https").authority("m.facebook.com").build().toString()
    }

    /** Desktop Facebook URL -> its m.facebook.com mobile equivalent for the WebView,
     *  or null if it isn't a Facebook desktop URL (load it as-is). */
    fun rewriteForWebView(url: String): String? {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        // m.facebook.com itself falls to else, so a URL that was already rewritten is never
        // rewritten again.
        return when (host) {
            "www.facebook.com", "facebook.com", "web.facebook.com", "mobile.facebook.com" ->
                uri.buildUpon().scheme("https").authority("m.facebook.com").build().toString()
            else -> null
        }
    }

    /**
     * True for a direct media URL: https on an fbcdn.net / fbsbx.com host, or any
     * https URL whose path ends in .mp4.
     */
    fun isDirectMedia(raw: String): Boolean {
        val uri = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return false
        if (uri.scheme != "https") return false
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        val path = uri.path?.lowercase(Locale.ROOT).orEmpty()   // path, not query
        return host.endsWith("fbcdn.net") || host.endsWith("fbsbx.com") || path.endsWith(".mp4")
    }

    /** Mobile Facebook home page and a mobile Chrome user agent. */
    const val MOBILE_HOME = "https://m.facebook.com/"
    const val MOBILE_UA =
        "Mozilla/5.0 (Linux; Android 13; SM-G981B) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/137.0.0.0 Mobile Safari/537.36"
}
