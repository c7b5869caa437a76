/*
 * Both outcomes meet in send, so the page gets parseUrlResult either way, and a failure reads the
 * same as an empty body.
 */
package app.player.core.web

import com.brineza.tv.ui.WebActivity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Handler

/** Hands the text of a page's request back to the page (sendJsCallback moves it to the main thread); a failure hands on an empty text. */
class ResponseToJsHandler(private val activity: WebActivity) : Handler<String> {
    override fun success(value: String) {
        send(value)
    }

    override fun failure(error: FuelError) {
        send("")
    }

    private fun send(text: String) {
        activity.sendJsCallback("parseUrlResult", text)
    }
}
