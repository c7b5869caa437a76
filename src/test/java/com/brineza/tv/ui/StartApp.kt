/*
 * Prints what one launch yields while a local folder answers the update check: the loaded page,
 * the bridge's player list, and any activity started.
 */
package com.brineza.tv.ui

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Paths

/** The start command (`mvn -B test -Dtest=StartApp`): launches WebActivity in its host here, Robolectric,
 * with the update server's stand-in serving stubs/www. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launchServing(Paths.get("stubs/www"))
        println("WebActivity loaded ${shadowOf(activity.webView()).lastLoadedUrl}")
        println("players: ${activity.bridge().getPlayersList()}")
        // Null when the launch started nothing, and then nothing is printed.
        shadowOf(activity).nextStartedActivity?.let { println("started ${it.component?.className} ${it.extras}") }
    }
}
