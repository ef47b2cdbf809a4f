package com.belvanex.easyfacebookdownloader

/** One downloadable quality entry. */
data class DownloadOption(
    val label: String,
    val videoUrl: String,
    val audioUrl: String?,
    val group: String
)
