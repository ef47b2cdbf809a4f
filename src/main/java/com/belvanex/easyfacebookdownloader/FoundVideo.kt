package com.belvanex.easyfacebookdownloader

import org.json.JSONObject

/** Media found for one video — progressive MP4s plus DASH audio / video tracks. */
data class FoundVideo(
    val id: String,
    val progressive: List<Pair<String, String>>,   // label to https url (muxed, has sound)
    val dash: List<DashTrack>,
) {
    // every progressive and DASH url
    private fun urls() = (progressive.map { it.second } + dash.map { it.url }).toSet()

    /** Same video: shared non-blank id, or any shared url. */
    fun sameVideoAs(other: FoundVideo) =
        (id.isNotBlank() && id == other.id) || urls().any(other.urls()::contains)

    /**
     * This video's id wins unless it is blank. On duplicate URLs the first occurrence is kept, so
     * this side's labels win.
     */
    fun merge(other: FoundVideo) = FoundVideo(
        id.ifBlank { other.id },
        (progressive + other.progressive).distinctBy { it.second },
        (dash + other.dash).distinctBy { it.url },
    )

    /** The Options rows for this video: muxed progressive first, then each DASH video
     *  height, merged with the best DASH audio when there is one, else video-only. */
    fun toOptions(group: String): List<DownloadOption> {
        val out = mutableListOf<DownloadOption>()
        progressive.forEach { (label, url) ->
            out += DownloadOption(
                if (label == "Network") "Network stream (sound not guaranteed)" else "$label - with sound",
                url, null, group,
            )
        }
        // On a bandwidth tie, maxByOrNull keeps the first audio track in list order.
        val bestAudio = dash.filter { it.isAudio }.maxByOrNull { it.bandwidth }
        // Tracks without a height are ordered by bandwidth. Among equal quality and height, the
        // first track after sorting is kept.
        dash.filter { !it.isAudio }
            .sortedByDescending { if (it.height > 0) it.height.toLong() else it.bandwidth }
            .distinctBy { "${it.quality}/${it.height}" }
            .forEach { track ->
                if (bestAudio != null) out += DownloadOption(
                    "${track.quality} - merged with sound", track.url, bestAudio.url, group)
                else out += DownloadOption("${track.quality} - video only", track.url,
                    null, group)
            }
        return out.distinctBy { "${it.videoUrl}|${it.audioUrl}" }
    }

    /** Parses the scraper's JSON; only https urls are kept. null if nothing usable. */
    companion object {
        /**
         * Malformed JSON or a non-object root yields null instead of throwing.
         */
        fun fromJson(json: String): FoundVideo? = try {
            val o = JSONObject(json)
            val prog = mutableListOf<Pair<String, String>>()
            o.optJSONArray("prog")?.let { a -> for (i in 0 until a.length()) {
                val l = a.optJSONObject(i) ?: continue
                val u = l.optString("u", "")
                // A URL that is missing or not https is skipped. A missing label becomes
                // "Standard".
                if (u.startsWith("https://")) prog += l.optString("q", "Standard") to u
            } }
            val dash = mutableListOf<DashTrack>()
            o.optJSONArray("dash")?.let { a -> for (i in 0 until a.length()) {
                val t = a.optJSONObject(i) ?: continue
                val u = t.optString("u", "")
                // Missing fields default to video, "Video", height 0 and bandwidth 0.
                if (u.startsWith("https://")) dash += DashTrack(
                    t.optBoolean("a", false), t.optString("q", "Video"),
                    t.optInt("h", 0), t.optLong("b", 0L), u)
            } }
            // Returns null when no https URL survived, even if an id is present.
            if (prog.isEmpty() && dash.isEmpty()) null
            else FoundVideo(o.optString("id", ""), prog, dash)
        } catch (e: Exception) { null }
    }
}
