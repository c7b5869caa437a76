/*
 * Volatile, so an Update written on one thread is seen by others; starts null.
 */
package app.player.core.state

import com.brineza.tv.network.Update

/** What the app knows process-wide. */
object AppState {
    @Volatile
    var update: Update? = null
}
