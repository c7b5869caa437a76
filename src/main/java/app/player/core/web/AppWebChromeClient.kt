/*
 * A WebChromeClient that overrides nothing, so every callback keeps the platform default.
 */
package app.player.core.web

import android.webkit.WebChromeClient

class AppWebChromeClient : WebChromeClient()
