/*
 * Helpers the UI tests share: launching WebActivity, optionally while a local server answers its
 * update check, reaching its WebView and JavaScript bridge, and adding apps to Robolectric's
 * package manager so intents resolve.
 */
package com.brineza.tv.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.webkit.WebView
import com.brineza.tr.R
import java.nio.file.Path
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import updateserver.StaticServer

fun launch(intent: Intent? = null): WebActivity =
    Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()

/** Launches WebActivity while the update server's stand-in serves [folder], and waits for its update check. */
fun launchServing(folder: Path): WebActivity {
    val server = StaticServer.start(folder)
    try {
        // Threads alive before launch, the server's among them, are left out; each new non-daemon
        // one gets up to 10 s, and a timeout just lets the call return.
        val before = Thread.getAllStackTraces().keys
        val activity = launch()
        (Thread.getAllStackTraces().keys - before).filter { !it.isDaemon }.forEach { it.join(10_000) }
        return activity
    } finally {
        server.stop(0)
        // Clears the proxy StaticServer.start set, so later requests stop going to the stopped
        // server's port.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }
}

fun WebActivity.webView(): WebView = findViewById(R.id.webview_activity)

fun WebActivity.bridge() = shadowOf(webView()).getJavascriptInterface("androidApp") as WebActivity.JsBridge

/** Installs an app whose [activity] takes [action] for [scheme] links, of [type] when given. */
fun registerPlayer(
    pkg: String, type: String?, scheme: String? = "http", action: String = Intent.ACTION_VIEW, activity: String = "Main"
) {
    val component = ComponentName(pkg, "$pkg.$activity")
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.addActivityIfNotPresent(component)
    packageManager.addIntentFilterForActivity(component, IntentFilter(action).apply {
        // CATEGORY_DEFAULT is needed for the filter to match intents sent with startActivity.
        addCategory(Intent.CATEGORY_DEFAULT)
        if (scheme != null) addDataScheme(scheme)
        if (type != null) addDataType(type)
    })
}
