package com.belvanex.easyfacebookdownloader

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    private val state = AppState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handled before setContent, so the first composition already shows the shared link.
        receiveShare(intent)   // cold-start share
        setContent { EasyApp(state) }
    }

    // A share delivered to the already running activity arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receiveShare(intent)
    }

    private fun receiveShare(i: Intent?) {
        // Other actions and MIME types are ignored. Text without an http(s) URL leaves state
        // untouched.
        if (i?.action == Intent.ACTION_SEND && i.type == "text/plain") {
            FacebookUrl.extractUrl(i.getStringExtra(Intent.EXTRA_TEXT).orEmpty())?.let { shared ->
                state.link = shared   // seed the box
                state.find()          // a share is just a pre-filled paste
            }
        }
    }
}
