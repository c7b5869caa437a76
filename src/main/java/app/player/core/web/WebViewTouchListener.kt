/*
 * Returning false leaves the touch unconsumed for the view; focus is asked on every action, not
 * just down.
 */
package app.player.core.web

import android.view.MotionEvent
import android.view.View
import com.brineza.tv.ui.WebActivity

/** Gives the touched WebView focus and lets the touch through to the page. */
class WebViewTouchListener(activity: WebActivity) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        view.requestFocus()
        return false
    }
}
