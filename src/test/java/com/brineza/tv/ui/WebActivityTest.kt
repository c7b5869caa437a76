package com.brineza.tv.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    @Test
    fun launchLoadsTheStartPageOnce() {
        val controller = Robolectric.buildActivity(WebActivity::class.java).setup()
        val webView = controller.get().webView()
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("", controller.get().bridge().getInterfaceUrl())

        webView.loadUrl("http://api.streamhub.example/main")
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
}
