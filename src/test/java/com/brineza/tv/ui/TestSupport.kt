package com.brineza.tv.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.webkit.WebView
import com.brineza.tr.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun launch(intent: Intent? = null): WebActivity =
    Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()

fun WebActivity.webView(): WebView = findViewById(R.id.webview_activity)

fun WebActivity.bridge() = shadowOf(webView()).getJavascriptInterface("androidApp") as WebActivity.JsBridge

/** Installs an app whose activity views [scheme] links, of [type] when given. */
fun registerPlayer(pkg: String, type: String?, scheme: String = "http", activity: String = "Player") {
    val component = ComponentName(pkg, "$pkg.$activity")
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.addActivityIfNotPresent(component)
    packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme(scheme)
        if (type != null) addDataType(type)
    })
}
