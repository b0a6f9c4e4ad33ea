/*
 * Checks the launch path: a VIEW intent's URI is held by MainActivity until the page calls ready,
 * then handed to the page once.
 */
package io.miratro.suite

import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartTest : BridgeHarness() {
    @Test
    fun startsThePageAndHandsTheOpenUriOnReady() {
        val uri = "https://suite-vendor.example/doc/7"
        // The intent's data is queued in onCreate, before the page can answer.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        assertTrue(activity.web.settings.javaScriptEnabled)
        // The bundled page calls SuiteBridge.call, the name the bridge is registered under.
        assertTrue(activity.assets.open("index.html").reader().readText().contains("SuiteBridge.call"))

        assertEquals("true,true", call("ready"))
        val open = "window.__suiteOpen(${JSONObject.quote(uri)})"
        // Only now does the open script run, and exactly once.
        assertEquals(listOf(open), web.scripts.filter { it.startsWith("window.__suiteOpen") })
        // Handed on once only.
        assertEquals("true,true", call("ready"))
        // flushOpen clears its list after handing on, so the second ready adds nothing.
        assertEquals(1, web.scripts.count { it == open })
    }
}
