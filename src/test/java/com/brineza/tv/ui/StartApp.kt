package com.brineza.tv.ui

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start command (`mvn -B test -Dtest=StartApp`): launches WebActivity in its host here, Robolectric. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launch()
        println("WebActivity loaded ${shadowOf(activity.webView()).lastLoadedUrl}")
        println("players: ${activity.bridge().getPlayersList()}")
    }
}
