/*
 * The start: shows the bundled page in a WebView and registers the Bridge as SuiteBridge. A URI
 * that launched the app waits here until the page says it is ready. Document results go on to
 * the Bridge.
 */
package io.miratro.suite

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.webkit.WebView
import org.json.JSONObject

class MainActivity : Activity() {
    lateinit var web: WebView
    private val bridge = Bridge(this)
    private val pendingOpen = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash theme shows while starting; the app theme takes over from here.
        setTheme(R.style.Theme_Suite)
        super.onCreate(savedInstanceState)
        CrashGuard.install(this)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            setBackgroundColor(getColor(R.color.bg))
            addJavascriptInterface(bridge, "SuiteBridge")
        }
        setContentView(web)
        intent?.data?.let { pendingOpen.add(it.toString()) }
        web.loadUrl("file:///android_asset/index.html")
    }

    /** Hands each URI that launched the app to the page once it is ready, then forgets it. */
    fun flushOpen() {
        if (!bridge.webReady) return
        pendingOpen.forEach { web.evaluateJavascript("window.__suiteOpen(${JSONObject.quote(it)})", null) }
        pendingOpen.clear()
    }

    /** The display name (else the last path segment) and the whole content of uri. */
    fun readUri(uri: Uri): Pair<String, ByteArray> {
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "file"
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("cannot read")
        return name to bytes
    }

    @Deprecated("Activity results")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        bridge.onActivityResult(requestCode, resultCode, data)
    }
}
