/*
 * Drives the Bridge's device-side methods through the harness on a freshly launched MainActivity
 * and checks both the replies and the intents the activity started. Replies are compared as the
 * raw "ok,value" text, so exact JSON spelling and key order matter. Methods that finish at once
 * use call, while pick and save use send and then reply, because their answer only arrives after
 * the test feeds a result back through the activity. Started intents are read off the Robolectric
 * activity shadow, which records starts instead of running other apps.
 */
package io.miratro.suite

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class DeviceJobsTest : BridgeHarness() {
    /**
     * Each test gets a new activity, so its recorded starts begin empty.
     */
    @Before
    fun start() { launch() }

    /**
     * A getter, so each use reads the shadow of the current activity; nextStartedActivity and
     * nextStartedActivityForResult take the oldest recorded start off its queue, or give null when
     * there is none.
     */
    private val shadow get() = shadowOf(activity)

    @Test
    fun infoHashesAndroidId() {
        // Fixing ANDROID_ID lets the test compute the expected machine id itself.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val info = okJson(call("info"))
        // The expected id is SHA-256 of the prefix and the id joined by a bar, written as two
        // lowercase hex digits per byte, 64 characters in all.
        val hex = MessageDigest.getInstance("SHA-256").digest("miratro-android|a1b2c3".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(hex, info.getString("machineId"))
        assertEquals(35, info.getInt("sdk"))
        assertEquals(10000, info.getInt("versionCode"))
        // These keys are only checked for presence; their values are not compared.
        for (k in listOf("release", "model", "version", "testHooks", "testBase", "locale")) assertTrue(k, info.has(k))
    }

    @Test
    fun preferencesSetGetDelete() {
        assertEquals("true,true", call("prefSet", """{"key":"k","value":"v 1"}"""))
        assertEquals("true,\"v 1\"", call("prefGet", """{"key":"k"}"""))
        assertEquals("true,true", call("prefDel", """{"key":"k"}"""))
        // After prefDel the key reads as a successful null rather than an error, and the value
        // with a space came back unchanged before that.
        assertEquals("true,null", call("prefGet", """{"key":"k"}"""))
    }

    @Test
    fun externalOpensHttpsOnly() {
        // A plain http URL is refused with this error text, and no viewer is started.
        assertEquals("false,\"https only\"", call("external", """{"url":"http://suite-vendor.example/a"}"""))
        assertNull(shadow.nextStartedActivity)
        assertEquals("true,true", call("external", """{"url":"https://suite-vendor.example/a"}"""))
        val view = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://suite-vendor.example/a", view.dataString)
    }

    @Test
    fun pickAnswersThroughTheActivityResult() {
        val uri = Uri.parse("content://docs/files/note.txt")
        shadowOf(activity.contentResolver).registerInputStream(uri, "hello".byteInputStream())
        // Uses send rather than call because the reply waits for the picker's result, which this
        // test delivers itself.
        val id = send("pick", """{"mimes":["text/plain"]}""")
        // await idles the main looper until the picker start is recorded.
        val started = await { shadow.nextStartedActivityForResult }.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.action)
        assertArrayEquals(arrayOf("text/plain"), started.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // The result goes to MainActivity.onActivityResult, which hands it to the bridge; the name
        // note.txt comes from the display name or else the URI's last segment, as readUri does.
        shadow.receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("""{"ok":true,"name":"note.txt","b64":"aGVsbG8="}""", okJson(reply(id)).toString())

        // A cancelled pick is a successful reply carrying ok false, not an error.
        val cancelled = send("pick")
        shadow.receiveResult(await { shadow.nextStartedActivityForResult }.intent, Activity.RESULT_CANCELED, null)
        assertEquals("true,{\"ok\":false}", reply(cancelled))
    }

    @Test
    fun saveWritesTheChosenUri() {
        // This request fails outright, and no document picker is started.
        assertTrue(call("save", """{"name":"x.txt","b64":"A"}""").startsWith("false,"))
        assertNull(shadow.nextStartedActivityForResult)

        val uri = Uri.parse("content://docs/files/out.txt")
        val out = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(uri, out)
        val id = send("save", """{"name":"out.txt","b64":"aGVsbG8=","mime":"text/plain"}""")
        val started = await { shadow.nextStartedActivityForResult }.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.action)
        assertEquals("out.txt", started.getStringExtra(Intent.EXTRA_TITLE))
        // A second save opened before the first answers keeps its own bytes.
        val uri2 = Uri.parse("content://docs/files/two.bin")
        val out2 = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(uri2, out2)
        // This save has no mime and still goes through.
        val id2 = send("save", """{"name":"two.bin","b64":"dHdv"}""")
        val started2 = await { shadow.nextStartedActivityForResult }.intent
        // Results are delivered in the order the pickers started; each reply names its own file,
        // and each output stream gets only its own request's bytes.
        shadow.receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("true,{\"ok\":true,\"name\":\"out.txt\"}", reply(id))
        assertEquals("hello", out.toString())
        shadow.receiveResult(started2, Activity.RESULT_OK, Intent().setData(uri2))
        assertEquals("true,{\"ok\":true,\"name\":\"two.bin\"}", reply(id2))
        assertEquals("two", out2.toString())
    }

    @Test
    fun shareWritesASafeNameBehindTheFileProvider() {
        // A file left here from before must be gone after share, as the folder listing below
        // checks.
        File(activity.cacheDir, "share").mkdirs()
        File(activity.cacheDir, "share/old.txt").writeText("old")
        // Slash and colon in the name each become an underscore, so a/b:c.txt is stored as
        // a_b_c.txt in the share folder.
        assertEquals("true,true", call("share", """{"name":"a/b:c.txt","b64":"aGVsbG8=","mime":"text/plain"}"""))
        assertEquals(listOf("a_b_c.txt"), File(activity.cacheDir, "share").list()!!.toList())
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The stream is a FileProvider URI under the app's authority, and reading it back through
        // the resolver gives the shared content.
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("io.miratro.suite.files", uri.authority)
        assertEquals("hello", activity.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun takeCrashAnswersTheLastCrashOnce() {
        // Calls the default handler directly, the one CrashGuard.install set during onCreate,
        // instead of throwing on a thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val crash = okJson(call("takeCrash"))
        assertEquals("boom", crash.getString("message"))
        assertTrue(crash.getString("stack").contains("IllegalStateException"))
        // A second take gives null, so each crash is handed over once.
        assertEquals("true,null", call("takeCrash"))
    }

    @Test
    fun badCallsFail() {
        // testCrash is refused with the text no, unknown names get unknown_method, and args that
        // are not JSON fail.
        assertEquals("false,\"no\"", call("testCrash"))
        assertEquals("false,\"unknown_method\"", call("nope"))
        assertTrue(call("info", "{not json").startsWith("false,"))
    }

    @Test
    fun updateInstallNeedsADownloadAndThePermission() {
        // With no file in the updates folder there is nothing to install.
        assertEquals("false,\"no_update\"", call("updateInstall"))
        File(activity.cacheDir, "updates").mkdirs()
        // Writing the file directly gives the same path a finished updateDownload leaves.
        File(activity.cacheDir, "updates/MiratroSuite-update.apk").writeText("apk")
        val pm = shadowOf(activity.packageManager)
        // Without the install permission the call fails with allow_install and opens the settings
        // screen for this package.
        pm.setCanRequestPackageInstalls(false)
        assertEquals("false,\"allow_install\"", call("updateInstall"))
        val settings = shadow.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:io.miratro.suite", settings.dataString)

        pm.setCanRequestPackageInstalls(true)
        assertEquals("true,true", call("updateInstall"))
        val install = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://io.miratro.suite.files/updates/MiratroSuite-update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a FileProvider content URI for the cached file, the package-archive
        // type and read permission on that URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
