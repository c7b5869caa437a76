/*
 * Returns false to let the WebView load a link itself, else the activity's answer as the override
 * result.
 */
package app.player.core.web

import android.webkit.WebView
import android.webkit.WebViewClient
import com.brineza.tv.ui.WebActivity

/** Leaves web and file links to the WebView and hands any other link to a player app. */
class AppWebViewClient(private val activity: WebActivity) : WebViewClient() {
    // The String variant: on API 24 and up the WebResourceRequest one hands on to it.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Text before the first colon, lowercased, so HTTP: links stay too; a URL with no colon
        // counts whole as its scheme.
        val scheme = url.substringBefore(':').lowercase()
        if (scheme == "http" || scheme == "https" || scheme == "file") {
            return false
        }
        return activity.startVideoFromUrl(url)
    }
}
