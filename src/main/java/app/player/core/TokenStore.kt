/*
 * Volatile: a token setToken stores on one thread is seen on others.
 */
package app.player.core

/** Keeps the service's token that the page hands over. */
object TokenStore {
    @Volatile
    var token: String? = null
        private set

    fun setToken(token: String) {
        this.token = token
    }
}
