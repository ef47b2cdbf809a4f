/*
 * Jetpack Compose screens that turn a pasted video link into a saved file: the link field and Find
 * button hand off to `AppState.find()`, and the quality list, file name and Download button then
 * drive `Downloader.start`. After a save, Play and Share buttons act on the resulting content URI.
 * Every composable and helper reads and writes the same `AppState` object, so a change made by a
 * callback shows up on the next recomposition. A download always passes through `requestDownload`,
 * which may ask for storage permission first, and then through `startDownload`. An in-app browser
 * overlay can also add found videos to the same state.
 */
package com.belvanex.easyfacebookdownloader

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * Blue is the theme's primary colour and the Home icon; Green and Purple only tint the Downloads
 * and Facebook icons.
 */
private val Blue = Color(0xFF0866D9)
private val Green = Color(0xFF2E7D32)
private val Purple = Color(0xFF6A1B9A)

/** Placeholder bottom bar icon: a solid disc, one colour for each item. */
@Composable
private fun NavIcon(color: Color) = Box(Modifier.size(22.dp).background(color, CircleShape))

/**
 * The root composable: a bottom-bar Scaffold with the home content, plus an optional browser
 * overlay stacked above it in one Box.
 */
@Composable
fun EasyApp(state: AppState) {
    val context = LocalContext.current
    // The launcher is registered during composition so it survives recreation; when permission is
    // granted, its callback resumes the download that `requestDownload` had to defer.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startDownload(state, context)
        else state.info = "Storage permission is needed on Android 9 and older to save the video."
    }
    MaterialTheme(colorScheme = lightColorScheme(primary = Blue)) {
        Box(Modifier.fillMaxSize()) {
            // Only the Downloads and Facebook items act when tapped; Home is always drawn as
            // selected and does nothing.
            Scaffold(bottomBar = {
                NavigationBar {
                    NavigationBarItem(selected = true, onClick = {}, icon = { NavIcon(Blue) }, label = { Text("Home") })
                    NavigationBarItem(selected = false, onClick = { openDownloads(context) }, icon = { NavIcon(Green) }, label = { Text("Downloads") })
                    NavigationBarItem(selected = false, onClick = state::openFacebook, icon = { NavIcon(Purple) }, label = { Text("Facebook") })
                }
            }) { padding ->
                HomeContent(state, Modifier.padding(padding)) { requestDownload(context, permissionLauncher, state) }
            }
            // Declared after the Scaffold inside the same Box, so the browser draws over the whole
            // screen, bottom bar included.
            if (state.browserOpen) {
                BrowserScreen(
                    url = state.browserUrl,
                    foundCount = state.videos.size,
                    onClose = { state.browserOpen = false },
                    onVideoFound = { video ->
                        state.addVideo(video)
                        // Auto-close the browser shortly after a find, unless a "Network" stream was captured.
                        val hasNetworkStream = video.progressive.any { it.first == "Network" }
                        if (state.autoClose && !hasNetworkStream && !state.closeScheduled) {
                            // The flag is set before posting, so further finds within the delay do
                            // not queue extra close callbacks.
                            state.closeScheduled = true
                            // The callback runs on the main thread after 1500 ms and clears the
                            // flag, so a later session can schedule a new auto-close.
                            Handler(Looper.getMainLooper()).postDelayed({
                                state.browserOpen = false
                                state.closeScheduled = false
                            }, 1500)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Returns quietly when no option is selected. The name is trimmed, each character other than ASCII
 * letters, digits, `_` and `-` becomes `_`, and the result is cut to 80 characters. Epoch seconds
 * are then appended, so "My clip!" becomes "My_clip_" followed by "_" and the seconds. Only a name
 * that is empty after trimming falls back to "facebook_video", because a string of underscores is
 * not blank.
 */
private fun startDownload(state: AppState, context: Context) {
    val option = state.selected ?: return
    val safe = state.fileName.trim().replace(Regex("[^A-Za-z0-9_-]"), "_").take(80)
        .ifBlank { "facebook_video" } + "_" + (System.currentTimeMillis() / 1000)
    // Clearing `lastSaved` hides the Play and Share row until the new download succeeds.
    state.busy = true; state.progress = 0f; state.progressText = "Starting..."; state.lastSaved = null
    state.info = "Downloading..."
    // The returned job is kept in state so the Cancel button can reach it.
    state.job = Downloader.start(
        context, option, safe,
        onProgress = { text, value -> state.progressText = text; state.progress = value },
        onDone = { result ->
            state.busy = false
            state.job = null
            result.onSuccess {
                state.lastSaved = it
                // The folder in the message matches the fixed hint shown under the file name
                // field; an optional note from the result goes on a second line.
                state.info = "Saved to Downloads/EasyFacebookDownloader/${it.displayName}" +
                    if (it.note != null) "\n${it.note}" else ""
                Toast.makeText(context, "Download complete", Toast.LENGTH_SHORT).show()
            }
            result.onFailure { state.info = it.message ?: "Download failed." }
        }
    )
}

/**
 * Below Android 10 (Q), saving needs WRITE_EXTERNAL_STORAGE, so the download waits for the
 * launcher's result. On newer versions, or once the permission is granted, it starts at once.
 */
private fun requestDownload(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>, state: AppState) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
            context, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED
    ) launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    else startDownload(state, context)
}

/**
 * `onDownload` is supplied by `EasyApp` so the permission launcher stays out of this composable.
 */
@Composable
private fun HomeContent(state: AppState, modifier: Modifier, onDownload: () -> Unit) {
    val context = LocalContext.current
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.easy_series_icon), "Easy series logo", modifier = Modifier.size(130.dp))
        Text("EasyFacebookDownloader", color = Blue, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        Text("An Easy Series App by BelvaNex", color = Color.Gray, fontSize = 13.sp)
        OutlinedTextField(
            state.link, { state.link = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Facebook video link") }, minLines = 2
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Only the first clip item is used, converted to text; an empty clipboard sets the
            // link to "".
            OutlinedButton(onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                state.link = clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
            }) { Text("Paste") }
            // The link is cleared together with any found results.
            OutlinedButton(onClick = { state.link = ""; state.resetResults() }) { Text("Clear") }
        }
        // Disabled while a download runs, so a new search cannot replace the options mid-download.
        Button(onClick = { state.find() }, enabled = !state.busy, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text("Find Video")
        }
        if (state.options.isNotEmpty()) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Choose quality", fontWeight = FontWeight.Bold)
                    // A group header is drawn only when more than one video was found, and only
                    // when the group differs from the previous option's. Options of one group must
                    // therefore be adjacent, or the header repeats.
                    var lastGroup = ""
                    state.options.forEach { option ->
                        if (state.videos.size > 1 && option.group != lastGroup) {
                            lastGroup = option.group
                            Text(lastGroup, color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                        }
                        Row(
                            Modifier.fillMaxWidth().clickable { state.selected = option },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Selection is matched by equality with the stored option, and the
                            // whole row is clickable as well as the radio button.
                            RadioButton(state.selected == option, onClick = { state.selected = option })
                            Text(option.label, Modifier.weight(1f))
                        }
                    }
                }
            }
            // Typing is capped at 100 characters; `startDownload` cuts the cleaned name further to
            // 80.
            OutlinedTextField(
                state.fileName, { state.fileName = it.take(100) }, modifier = Modifier.fillMaxWidth(),
                label = { Text("File name") }, singleLine = true
            )
            Text("Saved to Downloads/EasyFacebookDownloader", color = Color.Gray, fontSize = 12.sp)
            if (state.busy) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A negative progress value selects the indeterminate bar; zero or more draws
                    // a determinate one.
                    if (state.progress >= 0f) LinearProgressIndicator({ state.progress }, Modifier.fillMaxWidth())
                    else LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(state.progressText, fontSize = 12.sp)
                    // Cancels the stored job and restores the idle UI at once, so the Download
                    // button returns.
                    OutlinedButton(onClick = {
                        state.job?.cancel()
                        state.job = null
                        state.busy = false
                        state.info = "Download cancelled."
                    }, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
                }
            } else {
                Button(onClick = onDownload, modifier = Modifier.fillMaxWidth().height(54.dp)) { Text("Download") }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Status", fontWeight = FontWeight.Bold)
                Text(state.info)
                Text("Public or authorized content only.", color = Color.Gray, fontSize = 12.sp)
            }
        }
        // Shown only after a successful save, since `lastSaved` is set only in the success branch.
        state.lastSaved?.let { saved ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = { playVideo(context, saved.uri) }, modifier = Modifier.weight(1f)) { Text("Play") }
                OutlinedButton(onClick = { shareToWhatsApp(context, saved.uri) }, modifier = Modifier.weight(1f)) { Text("Share") }
            }
        }
        OutlinedButton(onClick = { openDownloads(context) }, modifier = Modifier.fillMaxWidth()) { Text("Open Downloads") }
        Text("Make Life Easy", color = Blue, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/**
 * Any failure to open the system downloads view, not only a missing handler, shows a toast
 * instead.
 */
private fun openDownloads(context: Context) {
    try {
        context.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
    } catch (_: Exception) {
        Toast.makeText(context, "Open Downloads from your phone's Files app", Toast.LENGTH_LONG).show()
    }
}

private fun playVideo(context: Context, uri: Uri) {
    try {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/mp4")
            // The grant flag lets the chosen player read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    } catch (_: Exception) {
        Toast.makeText(context, "No video player found", Toast.LENGTH_LONG).show()
    }
}

/**
 * Tries the WhatsApp package first and falls back to a general chooser when no activity in that
 * package can take the intent.
 */
private fun shareToWhatsApp(context: Context, uri: Uri) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "video/mp4"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        // The intent is copied before setting the package, so the fallback chooser still gets an
        // intent with no fixed package.
        context.startActivity(Intent(intent).setPackage("com.whatsapp"))
    } catch (_: ActivityNotFoundException) {
        context.startActivity(Intent.createChooser(intent, "Share video"))
    }
}
