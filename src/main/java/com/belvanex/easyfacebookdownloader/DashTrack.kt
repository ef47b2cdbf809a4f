/*
 * Holds one audio or video stream's quality, height, bandwidth and URL.
 */
package com.belvanex.easyfacebookdownloader

data class DashTrack(
    val isAudio: Boolean,
    val quality: String,
    val height: Int,
    val bandwidth: Long,
    val url: String
)
