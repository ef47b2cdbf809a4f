package com.belvanex.easyfacebookdownloader

import android.net.Uri

/** A finished download: where it was saved, its file name, and a note for the user, if any. */
data class Saved(
    val uri: Uri,
    val displayName: String,
    val note: String?
)
