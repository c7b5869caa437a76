/*
 * Calls WebActivity's JavaScript bridge straight from Kotlin and checks what reaches the page,
 * which gets each answer as a javascript: URL loaded into the WebView. JUnit builds a new instance
 * per test, so the field initialisers give every test a fresh activity. Answers posted to the main
 * thread show up only once its looper is idled.
 */
package com.brineza.tv.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import app.player.core.TokenStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val activity = launch()
    private val bridge = activity.bridge()

    private fun lastPageUrl() = shadowOf(activity.webView()).lastLoadedUrl

    /**
     * Three playlist items with indexes 0 to 2; the top-level url equals the stream url of item 1.
     */
    private fun media(player: String) =
        """{"player": "$player", "url": "http://x/2.mkv", "title": "Two", "poster": "http://x/2.jpg", "playlist": [""" +
            (1..3).joinToString { """{"index": ${it - 1}, "title": "T$it", "stream_url": "http://x/$it.mkv"}""" } + "]}"

    @Test
    fun playStartsThePlayerTheJsonNames() {
        registerPlayer("org.videolan.vlc", "video/*")
        registerPlayer("net.gtvbox.videoplayer", "application/vnd.gtvbox.filelist")
        val started = shadowOf(activity)

        bridge.play(media("default"), 1)
        // nextStartedActivity pops intents in order, so each check sees the intent of the play
        // call just before it.
        val default = started.nextStartedActivity
        assertEquals(listOf("http://x/2.mkv", "video/*", "Two"), listOf(default.dataString, default.type, default.getStringExtra("title")))

        // Start index 1 of three items gives items 2 and 3, in both the url list and the name list
        // extras.
        bridge.play(media("net.gtvbox.videoplayer"), 1)
        val gtvbox = started.nextStartedActivity
        assertEquals("application/vnd.gtvbox.filelist", gtvbox.type)
        assertEquals(listOf("http://x/2.mkv", "http://x/3.mkv"), gtvbox.getStringArrayListExtra("asusfilelist"))
        assertEquals(listOf("T2", "T3"), gtvbox.getStringArrayListExtra("asusnamelist"))

        bridge.play(media("choice"), 0)
        assertEquals(Intent.ACTION_CHOOSER, started.nextStartedActivity.action)

        // Renaming the poster key makes play fail: nothing starts, and the org.json message for a
        // missing key appears as a toast.
        bridge.play(media("default").replace("\"poster\"", "\"cover\""), 0)
        assertNull(started.nextStartedActivity)
        assertEquals("No value for poster", ShadowToast.getTextOfLatestToast())
    }

    /** Asks for [url] through parseUrl and waits for what reaches the page. */
    private fun fetch(type: String, url: String, header: String = "{}", content: String? = null): String {
        // about:blank marks the start, so any later URL is the answer. Each round idles the main
        // looper, where the answer is posted, then sleeps 25 ms; 200 rounds give about 5 seconds.
        activity.webView().loadUrl("about:blank")
        bridge.parseUrl(type, url, header, content, false)
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (lastPageUrl() != "about:blank") return lastPageUrl()
            Thread.sleep(25)
        }
        fail("nothing reached the page")
        return ""
    }

    @Test
    fun parseUrlHandsTheResponseToThePage() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Echoes method, X-Token header and body for any other path; a missing header prints as
        // null.
        server.createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/cp1251" -> "Привет".toByteArray(charset("windows-1251"))
                "/bin" -> byteArrayOf(0, 1, -1)
                else -> with(exchange) { "$requestMethod ${requestHeaders.getFirst("X-Token")} ${requestBody.readBytes().decodeToString()}" }
                    .toByteArray()
            }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            assertEquals("javascript:window.parseUrlResult('GET t1 ')", fetch("GET", "$base/echo", """{"X-Token": "t1"}"""))
            // The body's single quotes come back escaped, so they can't end the JavaScript string
            // literal.
            assertEquals("javascript:window.parseUrlResult('POST null a=1&b=\\'2\\'')", fetch("POST", "$base/echo", content = "a=1&b='2'"))
            bridge.charset("windows-1251")
            assertEquals("javascript:window.parseUrlResult('Привет')", fetch("GET", "$base/cp1251"))

            // With true the result is read right after, with no waiting, so this path must store
            // it before parseUrl returns.
            bridge.parseUrl("GET", "$base/bin", "{}", null, true)
            assertEquals("AAH/", bridge.getResultData())
            bridge.parseUrl("GET", "ftp://127.0.0.1/file", "{}", null, true)
            assertEquals("", bridge.getResultData())
        } finally {
            server.stop(0)
        }
        // After stop the request fails, and the page still gets an empty answer through the
        // failure path.
        assertEquals("javascript:window.parseUrlResult('')", fetch("GET", "$base/echo"))
    }

    @Test
    fun setTokenKeepsOnlyANonBlankToken() {
        // The blank token is dropped by the bridge, since TokenStore.setToken keeps whatever it
        // gets.
        bridge.setToken("abc")
        bridge.setToken("  ")
        assertEquals("abc", TokenStore.token)
    }

    @Test
    fun bridgeVersionIsThree() {
        assertEquals(3, bridge.version())
    }

    @Test
    fun voiceStartAsksPermissionThenHandsTheWordsToThePage() {
        // Without RECORD_AUDIO the first call asks for that one permission.
        bridge.voiceStart()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        thread { Looper.prepare(); bridge.voiceStart() }.join() // as the page calls it, off the main thread
        // Right after join the page still shows the start page: the answer is posted to the main
        // looper and lands only after idle.
        assertEquals("file:///android_asset/index.html", lastPageUrl())
        shadowOf(Looper.getMainLooper()).idle()
        // With no recognizer installed, the page gets an empty result along with the toast.
        assertEquals("javascript:window.voiceResult('')", lastPageUrl())
        assertEquals("Your Device Doesn't Support Speech Input", ShadowToast.getTextOfLatestToast())

        registerPlayer("com.example.voice", null, scheme = null, action = RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        bridge.voiceStart()
        val speech = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.action)
        val words = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("two", "words"))
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, words)
        assertEquals("javascript:window.voiceResult('two words')", lastPageUrl())
    }
}
