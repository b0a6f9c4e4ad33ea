/*
 * Test helper: launches MainActivity under Robolectric, calls the Bridge that it registered as
 * SuiteBridge, and reads the replies that the WebView evaluated.
 */
package io.miratro.suite

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the WebView evaluated, not only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = ArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

open class BridgeHarness {
    lateinit var activity: MainActivity
    private var next = 0

    fun launch(intent: Intent? = null): MainActivity {
        // FileProvider keeps its roots in a static cache, but each test has a new cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return activity
    }

    val web: RecordingWebView get() = Shadow.extract(activity.web)

    /** Calls the registered bridge and returns the request id. */
    fun send(method: String, args: String = ""): String {
        val id = "t${++next}"
        (web.getJavascriptInterface("SuiteBridge") as Bridge).call(id, method, args)
        return id
    }

    /** Runs the main looper until cond holds, letting the pool threads work meanwhile. */
    fun <T> await(cond: () -> T?): T {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            cond()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    /** The reply to id as "ok,value", e.g. true,"hi". */
    fun reply(id: String): String {
        val head = "window.__suiteCb(${JSONObject.quote(id)},"
        return await { web.scripts.firstOrNull { it.startsWith(head) } }.removePrefix(head).removeSuffix(")")
    }

    fun call(method: String, args: String = "") = reply(send(method, args))

    fun okJson(r: String): JSONObject {
        if (!r.startsWith("true,")) throw AssertionError("failed: $r")
        return JSONObject(r.removePrefix("true,"))
    }
}
