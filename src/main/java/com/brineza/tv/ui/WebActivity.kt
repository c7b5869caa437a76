/*
 * Hosts a full-screen WebView that runs a bundled HTML interface and connects it to native
 * features: external video players, fetching URLs for the page, speech input and token storage.
 * onCreate starts a background update check, reads any search or view deep link into pendingUrl,
 * and builds a JSON list of installed video players. onResume then configures the WebView,
 * registers JsBridge as "androidApp" and loads the local page once. The page pulls state through
 * the bridge getters. Native results come back either through resultData or through
 * sendJsCallback, which calls a window function by name. Back-key handling is split across
 * onKeyDown, onKeyLongPress and onKeyUp.
 */
package com.brineza.tv.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.player.core.TokenStore
import app.player.core.state.AppState
import app.player.core.web.AppWebChromeClient
import app.player.core.web.AppWebViewClient
import app.player.core.web.ResponseToJsHandler
import app.player.core.web.WebViewTouchListener
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.brineza.tr.R
import com.brineza.tv.network.Update
import io.github.g00fy2.versioncompare.Version
import java.io.ByteArrayOutputStream
import java.io.StringWriter
import java.net.URL
import java.nio.charset.Charset
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.json.JSONObject

class WebActivity : AppCompatActivity(R.layout.web_activity) {
    companion object {
        const val initialRequestCode: Int = 0
    }

    private lateinit var mContext: Context
    private lateinit var mWebView: WebView

    private lateinit var container: FrameLayout

    /**
     * Guards the single load of the bundled page in onResume, so returning from a player or
     * another activity keeps the page's current state instead of reloading it.
     */
    private var urlLoaded = false

    /**
     * JSON array built in onCreate from Pair values; Gson writes each Pair as an object whose
     * first field is a package name or fixed key and whose second field is a label.
     */
    private var playersList: String = ""

    /**
     * Deep-link target handed to the page through getInterfaceUrl; it stays null unless the
     * activity was started with a search or view action.
     */
    var pendingUrl: String? = null
    /**
     * Last fetch result for the page to read through getResultData: Base64 text for binary
     * fetches, otherwise whatever the response handler stores; parseUrl resets it to empty before
     * each request.
     */
    private var resultData = ""
    /**
     * Charset name used to decode text responses in parseUrl; the page changes it through the
     * bridge's charset method.
     */
    var callbackCharset = "utf8"

    /**
     * Request code for the record-audio permission request, separate from the code 10 used for the
     * speech recognizer result.
     */
    private val voiceRequestCode = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("vPlay", "A_CREATE")
        val decorView: View = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        setContentView(R.layout.web_activity)
        setTheme(R.style.vPlay)

        container = findViewById(R.id.container)

        mWebView = findViewById(R.id.webview_activity)

        // The update check runs off the main thread because Fuel's responseObject without a
        // handler blocks on network I/O; a failed request leaves AppState.update as null.
        thread {
            val manager = FuelManager()
            manager.basePath = "http://api.streamhub.example/"
            val result = manager.get("http://web.streamhub.example/android-update/update.php")
                .responseObject(Update.Deserializer()).third
            val update = when (result) {
                is Result.Success -> result.value
                is Result.Failure -> null
            }
            AppState.update = update
            // Only a published version newer than the built-in "1.49" opens UpdateActivity; for
            // example "1.50" launches it, while "1.49" or "1.48" does not.
            if (update != null && Version(update.version) > Version("1.49")) {
                val latest = AppState.update
                if (latest != null) {
                    val intent = Intent(mContext, UpdateActivity::class.java)
                    intent.putExtra("version", latest.version)
                    intent.putExtra("path", latest.path)
                    intent.putExtra("changelog", latest.changelog)
                    startActivity(intent)
                }
            }
        }

        mContext = this

        // A search intent carries the item id as the last path segment of its data URI, and that
        // id is appended to the view address to form pendingUrl. Missing data falls back to
        // Uri.EMPTY, whose last segment is null, so nothing is set.
        if (this.intent.action == Intent.ACTION_SEARCH) {
            val id: String? = (this.intent.data ?: Uri.EMPTY).lastPathSegment

            if (id != null) {
                this.pendingUrl = "http://api.streamhub.example/view?id=" + id
            }
        }

        // A view intent passes its whole data URI through unchanged; with no data, the string form
        // of Uri.EMPTY is used.
        if (this.intent.action == Intent.ACTION_VIEW) {
            this.pendingUrl = (this.intent.data ?: Uri.EMPTY).toString()
        }

        // A sample video URI with a video MIME type serves only as a probe, so
        // queryIntentActivities returns every activity able to open such content.
        var playerIntent = Intent(Intent.ACTION_VIEW)
        playerIntent.setDataAndType(Uri.parse("http://web.streamhub.example/file.mkv"), "video/*")

        val resInfo  = this.mContext.packageManager.queryIntentActivities(playerIntent, PackageManager.MATCH_DEFAULT_ONLY)

        val players = mutableListOf<Pair<String, String>>()

        // The two fixed entries come first so they survive de-duplication ahead of any installed
        // player and keep their keys "choice" and "default", which buildPlayerIntent checks.
        players.add(Pair("choice", this.mContext.getString(R.string.choose_player)))
        players.add(Pair("default", this.mContext.getString(R.string.default_player)))

        for (ri in resInfo) {
            // Fall back to the package name when the player has no label
            val label = ri.loadLabel(this.mContext.packageManager)?.toString() ?: ri.activityInfo.packageName
            players.add(Pair(ri.activityInfo.packageName, label))
        }

        // Keeps the first entry per package name, so a package exposing several matching
        // activities appears once; for example, two activities of one package yield one entry
        // carrying the first label.
        val seen = HashSet<String>()
        val uniques = mutableListOf<Pair<String, String>>()
        for(pair in players) {
            if (seen.add(pair.first)) {
                uniques.add(pair)
            }
        }

        val gson = Gson()
        val jsonWriter = StringWriter()
        gson.toJson(uniques, uniques::class.java, gson.newJsonWriter(jsonWriter))

        this.playersList = jsonWriter.toString()
        Log.i("vPlay", playersList)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Passing true also removes disk-cached files, and the reload then fetches the page
            // again.
            R.id.clearcache -> {
                mWebView.clearCache(true)
                mWebView.reload()
                true
            }
            R.id.exit -> {
                finishAfterTransition()
                true
            }
            else -> false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i("vPlay", "A_DESTROY")
    }

    /**
     * Starting tracking on back key down is what lets the system deliver onKeyLongPress while the
     * key is held; a short press is handled on key up instead.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event?.startTracking()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A long back press stores the main interface address in the page's localStorage under
            // interface_url, then closes the activity.
            mWebView.evaluateJavascript("localStorage.setItem('interface_url', 'http://api.streamhub.example/main')",
                LongPressScriptCallback
            )
            finishAfterTransition()
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    var backPressedOnce = false

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Ignore the key-up that ends a long press
        if ((event!!.flags and KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0) {
            // A short back press walks WebView history first; only when no history is left does it
            // reset interface_url and start the double-press exit.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack()
                }
                else {
                    mWebView.evaluateJavascript("localStorage.setItem('interface_url', 'http://api.streamhub.example/main')",
                        BackScriptCallback
                    )
                    // A second short press within 2000 ms of the first ends the whole process; the
                    // delayed post clears the flag so a later single press shows the toast again.
                    if (backPressedOnce) {
                        exitProcess(0)
                    }
                    else {
                        Toast.makeText(baseContext, R.string.notify_press_back_again, Toast.LENGTH_SHORT).show()
                        backPressedOnce = true
                        Handler(Looper.getMainLooper()).postDelayed({ backPressedOnce = false }, 2000)
                    }
                }
                return true
            }
        }

        return super.onKeyUp(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        Log.i("vPlay", "A_PAUSE")
    }

    override fun onResume() {
        super.onResume()
        Log.i("vPlay", "A_RESUME")
        mWebView.onResume()

        mWebView.isFocusable = true
        mWebView.setInitialScale(0)

        // Settings, touch listener, bridge and clients are applied on every resume, not only the
        // first; "androidApp" is the name the page uses to reach JsBridge.
        mWebView.settings.also {
            with(it) {
                javaScriptEnabled = true
                databaseEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                mediaPlaybackRequiresUserGesture = false
                loadWithOverviewMode = true
                useWideViewPort = true
                allowContentAccess = true
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
            }
        }

        mWebView.setOnTouchListener(WebViewTouchListener(this@WebActivity))
        mWebView.addJavascriptInterface(JsBridge(), "androidApp")
        mWebView.webViewClient = AppWebViewClient(this)
        mWebView.webChromeClient = AppWebChromeClient()

        mWebView.requestFocus()

        if (!this.urlLoaded) {
            mWebView.loadUrl("file:///android_asset/index.html")
            this.urlLoaded = true
        }
    }

    override fun onStart() {
        super.onStart()
        Log.i("vPlay", "A_START")
    }

    override fun onStop() {
        super.onStop()
        Log.i("vPlay", "A_STOP")
    }

    /**
     * The system can restore the bars while focus is elsewhere, so the immersive flags are applied
     * again each time focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUi()
        }
    }

    private fun hideSystemUi() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    /**
     * Accepts either "type:::::address", for example "video/mp4:::::X" giving data X with type
     * video/mp4, or a bare address. A bare magnet link gets no type, and any other bare address is
     * typed video/mkv. Returns false when no installed activity handles the intent.
     */
    fun startVideoFromUrl(url: String): Boolean {
        var intent: Intent

        val typeAndUrl = url.split(":::::")

        if (typeAndUrl.size > 1) {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(typeAndUrl[1]))
            intent.putExtra("forceresume", true);
            intent.putExtra("forcename", typeAndUrl[1])
            intent.setDataAndType(Uri.parse(typeAndUrl[1]), typeAndUrl[0])
        }
        else {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (url.contains("magnet:")) {
                intent.putExtra("forceresume", true);
                intent.putExtra("forcename", url)
                intent.data = Uri.parse(url)
            }
            else {
                intent.putExtra("forceresume", true);
                intent.putExtra("forcename", url)
                intent.setDataAndType(Uri.parse(url), "video/mkv")
            }
        }

        try {
            startActivity(intent)
            return true
        }
        catch (e: ActivityNotFoundException) {
            return false
        }
    }

    /**
     * Picks how to hand a video to an external player, keyed by the player value taken from
     * getPlayersList. It reads url, title, poster and player from data; getString throws
     * JSONException on a missing key, and play catches that.
     */
    fun buildPlayerIntent(data: JSONObject, playbackIndex: Int): Intent {
        Log.i("vPlay", data.getString("player"))

        val intent: Intent = Intent(Intent.ACTION_VIEW)

        intent.setDataAndType(Uri.parse(data.getString("url")), "video/*")
        intent.putExtra("title", data.getString("title"))
        intent.putExtra("poster", data.getString("poster"))
        intent.putExtra("forcename", data.getString("title"))
        intent.putExtra("forceresume", true)

        // For "default", the plain intent is returned only if some activity resolves it; otherwise
        // control falls through to the later branches.
        if (data.getString("player") == "default" && intent.resolveActivity(mContext.packageManager) != null) {
            return intent
        }

        if (data.getString("player") == "net.gtvbox.videoplayer") {

            val gtvboxIntent = Intent(Intent.ACTION_VIEW)
            gtvboxIntent.setPackage("net.gtvbox.videoplayer")
            gtvboxIntent.putExtra("forceresume", true)
            gtvboxIntent.putExtra("forcename", data.getString("title"))
            gtvboxIntent.setDataAndType(Uri.parse(data.getString("url")), "video/*")

            val playlist = data.getJSONArray("playlist")

            if (playlist.length() > 1) {
                val files = mutableListOf<String>()
                val names = mutableListOf<String>()

                var obj: JSONObject

                for (i in 0 until playlist.length()) {
                    obj = playlist.getJSONObject(i)

                    // Only entries at or after the chosen index are queued; for example, indexes 0
                    // to 4 with playbackIndex 2 give entries 2, 3 and 4, in array order.
                    if (obj.getInt("index") >= playbackIndex) {
                        names.add(obj.getString("title"))
                        files.add(obj.getString("stream_url"))
                        Log.i("vPlay", obj.getString("title"))
                    }
                }

                gtvboxIntent.putStringArrayListExtra("asusfilelist", ArrayList(files))
                gtvboxIntent.putStringArrayListExtra("asusnamelist", ArrayList(names))
                gtvboxIntent.setDataAndType(Uri.parse(data.getString("url")), "application/vnd.gtvbox.filelist")
            }

            // If that package cannot resolve the intent, control falls through to the generic
            // package path below.
            if (gtvboxIntent.resolveActivity(mContext.packageManager) != null) {
                return gtvboxIntent
            }
        }

        // Targets the selected package when it resolves; otherwise the package is cleared so the
        // chooser below lists every matching player.
        if (data.getString("player") !== "choice") {
            intent.setPackage(data.getString("player"))
            if (intent.resolveActivity(mContext.packageManager) != null) return intent
            intent.setPackage(null)
        }

        // The chooser is the final fallback, reached when no earlier branch returned.
        return Intent.createChooser(intent, "")
    }

    /**
     * Methods exposed to the page's JavaScript; WebView calls them on its own background thread,
     * not on the main thread.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun getInterfaceUrl(): String {
            return pendingUrl ?: ""
        }

        @JavascriptInterface
        fun getResultData(): String {
            return resultData
        }

        @JavascriptInterface
        fun play(jsonString: String?, index: Int): Boolean {
            val metaData = JSONObject(jsonString)

            Log.i("vPlay", jsonString.toString())

            val intent: Intent? = try {
                buildPlayerIntent(metaData, index)
            }
            catch (e: Exception) {
                e.message?.let { Toast.makeText(mContext, it, Toast.LENGTH_SHORT).show() }
                null
            }

            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }

            return true
        }

        @JavascriptInterface
        fun charset(name: String) {
            callbackCharset = name
        }

        @JavascriptInterface
        fun setToken(token: String?) {
            if (token != null && token.isNotBlank()) TokenStore.setToken(token)
        }

        @JavascriptInterface
        fun getPlayersList(): String {
            return playersList
        }

        @JavascriptInterface
        fun version(): Int {
            return 3
        }

        @JavascriptInterface
        fun voiceStart() {
            val activity = this@WebActivity

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    sendJsCallback("voiceResult", "")

                    Toast.makeText(
                        activity,
                        "Please grant permissions to record audio",
                        Toast.LENGTH_LONG
                    ).show()

                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        voiceRequestCode
                    )
                }
                else {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        voiceRequestCode
                    )
                }
            }
            else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // Free-form recognition in the device locale; its result arrives in
                // onActivityResult under request code 10. If no recognizer is installed, the page
                // gets an empty voiceResult at once.
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)

                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())

                if (intent.resolveActivity(activity.packageManager) != null) {
                    startActivityForResult(intent, 10)
                }
                else {
                    sendJsCallback("voiceResult", "")

                    Toast.makeText(
                        activity,
                        "Your Device Doesn't Support Speech Input",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        @JavascriptInterface
        fun parseUrl(type: String, url: String, header: String, content: String?, binary: Boolean) {
            val requestHeaders = JSONObject(header)

            resultData = ""

            // Only http and https are fetched; any other scheme returns early with resultData left
            // empty.
            val scheme = Uri.parse(url).scheme
            if (!"http".equals(scheme, ignoreCase = true) && !"https".equals(scheme, ignoreCase = true)) {
                return
            }

            // Binary mode reads the whole body synchronously on the bridge thread in 1024-byte
            // chunks, then stores it Base64-encoded without line breaks.
            if (binary) {
                val inputStream = URL(url).openStream()

                inputStream.use { input ->
                    ByteArrayOutputStream().use { output ->
                        val buff = ByteArray(1024)
                        var read = input.read(buff)

                        while (read >= 0) {
                            output.write(buff, 0, read)
                            read = input.read(buff)
                        }
                        output.flush()

                        resultData = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
                    }
                }
            }
            else {
                // Text mode defaults to GET. POST switches to a form-encoded request whose body is
                // content when content is given.
                var builder = url.httpGet()

                if (type == "POST") {
                    builder = url.httpPost()
                    builder.header("Content-Type", "application/x-www-form-urlencoded")
                    if (content != null) {
                        builder.body(content)
                    }
                }

                // Every key in the header JSON becomes a request header, with its value read as a
                // string through optString.
                requestHeaders.keys().forEach {
                    val value = requestHeaders.optString(it)
                    builder.header(it, value)
                }

                // The request runs asynchronously and ResponseToJsHandler receives the response
                // decoded in callbackCharset. Charset.forName throws if the page set an unknown
                // charset name.
                builder.responseString(Charset.forName(callbackCharset), ResponseToJsHandler(this@WebActivity))
            }

        }
    }

    /**
     * Calls window.<callback> in the page with content as one string argument, always on the UI
     * thread because callers include bridge methods. Backslashes are doubled before quotes are
     * escaped, so it's becomes it\'s and the added backslash is not doubled again.
     */
    fun sendJsCallback(callback: String, content: String) {
        // Escape the value so it stays inside the single-quoted JS string
        val escaped = content.replace("\\", "\\\\").replace("'", "\\'")
        runOnUiThread { mWebView.loadUrl("javascript:window.$callback('$escaped')") }
    }

    /**
     * Callbacks for evaluateJavascript that ignore the script's returned value.
     */
    object LongPressScriptCallback : ValueCallback<String?> {
        override fun onReceiveValue(value: String?) {
            //If you need to do anything once the JS is executed.
        }
    }

    object BackScriptCallback : ValueCallback<String?> {
        override fun onReceiveValue(value: String?) {
            //If you need to do anything once the JS is executed.
        }
    }

    /**
     * The page always receives an empty voiceResult first, for any request code. A recognized
     * result then follows as a second call, with all alternatives joined by spaces; for example,
     * ["play news", "play new"] gives "play news play new".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        sendJsCallback("voiceResult", "")

        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10) {
            if (resultCode == RESULT_OK && data != null) {
                val result: ArrayList<String>? = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

                if (result != null) {
                    sendJsCallback("voiceResult", result.joinToString(separator = " "))
                }
            }
        }
    }
}
