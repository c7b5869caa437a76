/*
 * Checks WebActivity's behaviour through Robolectric shadows: the start page and WebView settings,
 * the players list, deep links, the menu, the back key, link routing and touch. Each test launches
 * its own activity, and keys and touches are fed straight to the activity's handlers or the
 * listener rather than dispatched through the window.
 */
package com.brineza.tv.ui

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.brineza.tr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    @Test
    fun launchLoadsTheStartPageOnce() {
        val controller = Robolectric.buildActivity(WebActivity::class.java).setup()
        val webView = controller.get().webView()
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // Both flags off keep scripts in file pages, such as the start page, from reading other
        // files or other origins.
        assertFalse(webView.settings.allowFileAccessFromFileURLs || webView.settings.allowUniversalAccessFromFileURLs)
        assertEquals("", controller.get().bridge().getInterfaceUrl())

        webView.loadUrl("http://api.streamhub.example/main")
        // pause then resume leaves the last loaded URL alone, so resuming doesn't reload the start
        // page.
        controller.pause().resume()
        assertEquals("http://api.streamhub.example/main", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun playersListHoldsChoiceDefaultAndEachPlayerOnce() {
        registerPlayer("org.videolan.vlc", "video/*")
        registerPlayer("org.videolan.vlc", "video/*", activity = "Other")
        val players = launch().bridge().getPlayersList()
        assertEquals(
            listOf("choice", "default", "org.videolan.vlc"),
            Regex("\"first\":\"([^\"]+)\"").findAll(players).map { it.groupValues[1] }.toList()
        )
        assertTrue(players.contains("\"second\":\"Choose a player each time\""))
    }

    @Test
    fun deepLinksSetTheInterfaceUrl() {
        // The search URI's last segment, 42, becomes the id query parameter of the interface URL.
        val search = Intent(Intent.ACTION_SEARCH, Uri.parse("content://com.brineza.tr/search/42"))
        assertEquals("http://api.streamhub.example/view?id=42", launch(search).bridge().getInterfaceUrl())
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.streamhub.example/film/7"))
        // resolveActivity reads the manifest's filters, so this shows WebActivity is declared to
        // open such links.
        assertEquals(WebActivity::class.java.name, RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        assertEquals("https://api.streamhub.example/film/7", launch(link).bridge().getInterfaceUrl())
    }

    @Test
    fun menuClearsTheCacheAndExits() {
        val activity = launch()
        val webView = shadowOf(activity.webView())
        shadowOf(activity).clickMenuItem(R.id.clearcache)
        assertTrue(webView.wasClearCacheCalled())
        // Clearing the cache also reloads the page once, and the activity stays open.
        assertEquals(1, webView.reloadInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity).clickMenuItem(R.id.exit)
        assertTrue(activity.isFinishing)
    }

    private fun WebActivity.pressBack(flags: Int = 0) {
        // Android marks the up event ending a handled long press with FLAG_CANCELED_LONG_PRESS;
        // flags lets a test send that.
        onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, flags))
    }

    @Test
    fun backGoesBackInThePageElseWarnsBeforeExit() {
        val activity = launch()
        val webView = shadowOf(activity.webView())
        webView.setCanGoBack(true)
        activity.pressBack()
        assertEquals(1, webView.goBackInvocations)
        webView.setCanGoBack(false)
        // With no page history the press only warns; goBack stays at 1 from the earlier press.
        activity.pressBack()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertEquals(1, webView.goBackInvocations)
    }

    @Test
    fun longBackStoresTheMainInterfaceAndFinishes() {
        val activity = launch()
        val webView = shadowOf(activity.webView())
        webView.setCanGoBack(true)
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // The long press ends with a canceled up, which skips going back even though the page
        // could, stores the main interface URL in localStorage and finishes.
        activity.pressBack(KeyEvent.FLAG_CANCELED_LONG_PRESS)
        assertEquals("localStorage.setItem('interface_url', 'http://api.streamhub.example/main')", webView.lastEvaluatedJavascript)
        assertEquals(0, webView.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    @Suppress("DEPRECATION")
    fun otherLinksOpenInAPlayerApp() {
        val activity = launch()
        val client = shadowOf(activity.webView()).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.webView(), "http://api.streamhub.example/main"))
        // checkActivities makes startActivity throw when no app resolves the intent, so the next
        // call shows that case returns false without starting anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertFalse(client.shouldOverrideUrlLoading(activity.webView(), "magnet:?xt=urn:btih:1"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Once an app takes magnet links, the same URL is handed to it and the client reports it
        // handled.
        registerPlayer("org.torrent", null, scheme = "magnet")
        assertTrue(client.shouldOverrideUrlLoading(activity.webView(), "magnet:?xt=urn:btih:1"))
        assertEquals("magnet:?xt=urn:btih:1", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun touchFocusesTheViewAndReachesThePage() {
        val activity = launch()
        val listener = shadowOf(activity.webView()).onTouchListener
        // Robolectric's WebView can't take focus itself: a plain focusable view stands in for the touched one.
        val touched = View(activity).apply { isFocusable = true }
        activity.findViewById<FrameLayout>(R.id.container).addView(touched)
        assertFalse(listener.onTouch(touched, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)))
        assertTrue(touched.hasFocus())
    }
}
