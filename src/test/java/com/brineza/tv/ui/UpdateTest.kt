/*
 * Serves a temporary folder as the update host, launches WebActivity, and checks both
 * AppState.update and whether the update screen opens; the last test builds that screen from a
 * hand-made intent. TemporaryFolder gives each test new folders and removes them afterwards.
 */
package com.brineza.tv.ui

import android.content.Intent
import android.widget.TextView
import app.player.core.state.AppState
import com.brineza.tr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * null writes no file, so the server answers 404; otherwise the file sits where requests for
     * android-update/update.php land.
     */
    private fun serving(updatePhp: String?) = folder.newFolder().toPath().also {
        if (updatePhp != null) it.resolve("android-update").toFile().apply { mkdir() }.resolve("update.php").writeText(updatePhp)
    }

    @Test
    fun newerReleaseOpensTheUpdateScreen() {
        val activity = launchServing(serving("""{"version": "1.50", "path": "http://x/app.apk", "changelog": "Fixes"}"""))
        assertEquals("1.50", AppState.update?.version)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, intent.component?.className)
        assertEquals(listOf("1.50", "http://x/app.apk", "Fixes"), listOf("version", "path", "changelog").map { intent.getStringExtra(it) })
    }

    @Test
    fun olderReleaseOrNoneOpensNothing() {
        // 1.50 opens the screen while 1.49 does not, yet both are stored in AppState.update.
        val older = launchServing(serving("""{"version": "1.49", "path": "http://x/app.apk", "changelog": ""}"""))
        assertEquals("1.49", AppState.update?.version)
        assertNull(shadowOf(older).nextStartedActivity)
        // AppState.update drops from 1.49 to null, so a check that finds no file overwrites the
        // earlier value.
        val none = launchServing(serving(null))
        assertNull(AppState.update)
        assertNull(shadowOf(none).nextStartedActivity)
    }

    @Test
    fun updateScreenShowsTheReleaseAndOffersItsPath() {
        val intent = Intent(Intent.ACTION_MAIN)
            .putExtra("version", "1.50").putExtra("path", "http://x/app.apk").putExtra("changelog", "Fixes")
        val activity = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
        assertEquals("New version 1.50", activity.findViewById<TextView>(R.id.version).text.toString())
        assertEquals("Fixes", activity.findViewById<TextView>(R.id.changelog).text.toString())
        // The download button's click opens the path from the extras as a view intent.
        activity.findViewById<TextView>(R.id.download).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("http://x/app.apk", started.dataString)
    }
}
