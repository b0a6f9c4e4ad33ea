/*
 * Connects a WebView page to native Android features. The page calls call with a request id, a
 * method name and a JSON argument string. The work runs on a four-thread pool, and each outcome
 * goes back by evaluating a JS callback on the UI thread with the id, a success flag and a JSON
 * value. HTTP requests and update downloads are checked against a host allowlist and read under
 * size caps. Pick and save are two-phase: a request code is recorded in waiting before the system
 * screen opens, and onActivityResult must be forwarded here to finish the job and answer the page;
 * updateInstall needs updateDownload to have written the cached APK first.
 */
package io.miratro.suite

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The native methods exposed to the web app. Invoked from JS via
 * @JavascriptInterface; results are delivered back through window.__suiteCb.
 *
 * Network access is limited to the hosts accepted by [allowed].
 */
class Bridge(private val activity: MainActivity) {


    /**
     * Up to four requests run at once, so replies can arrive in any order and the page matches
     * them by id.
     */
    private val pool = Executors.newFixedThreadPool(4)
    /**
     * Set once the page sends "ready"; volatile because a pool thread writes it and other threads
     * may read it.
     */
    @Volatile var webReady = false

    /**
     * Returns at once. Most methods reply before the pool task ends, but pick and save reply later
     * from onActivityResult, and share replies itself.
     */
    @JavascriptInterface
    fun call(id: String, method: String, args: String) {
        pool.execute {
            try {
                // A blank args string means no arguments; malformed JSON throws and ends in a
                // failure reply.
                val a = if (args.isBlank()) JSONObject() else JSONObject(args)
                when (method) {
                    "info"     -> ok(id, info())
                    "http"     -> ok(id, http(a))
                    "external" -> { external(a.getString("url")); ok(id, true) }
                    "pick"     -> pick(id, a)
                    "save"     -> save(id, a)
                    "share"    -> share(id, a)
                    "prefGet"  -> ok(id, Prefs.get(activity, a.getString("key")))
                    "prefSet"  -> { Prefs.set(activity, a.getString("key"), a.getString("value")); ok(id, true) }
                    "prefDel"  -> { Prefs.del(activity, a.getString("key")); ok(id, true) }
                    "takeCrash" -> ok(id, CrashGuard.take(activity))
                    "testCrash" -> fail(id, "no")
                    "updateDownload" -> ok(id, updateDownload(a))
                    "updateInstall" -> { updateInstall(); ok(id, true) }
                    "ready"    -> { webReady = true; activity.runOnUiThread { activity.flushOpen() }; ok(id, true) }
                    else       -> fail(id, "unknown_method")
                }
            } catch (e: Exception) {
                // Any exception, such as a key missing for getString or a rejected host, becomes a
                // failure reply; the class name stands in when the exception has no message.
                fail(id, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /**
     * Turns v into a JS literal: null as null, JSON objects, numbers and booleans as they are,
     * anything else as a quoted string. For example ok("7", "hi") evaluates
     * window.__suiteCb("7",true,"hi").
     */
    private fun reply(id: String, ok: Boolean, v: Any?) {
        val s = when (v) {
            null -> "null"; is JSONObject -> v.toString(); is Boolean, is Number -> v.toString()
            else -> JSONObject.quote(v.toString())
        }
        // evaluateJavascript must run on the UI thread, so replies made on pool threads are posted
        // there.
        activity.runOnUiThread {
            activity.web.evaluateJavascript("window.__suiteCb(${JSONObject.quote(id)},$ok,$s)", null)
        }
    }
    private fun ok(id: String, v: Any?) = reply(id, true, v)
    private fun fail(id: String, msg: String) = reply(id, false, msg)

    /**
     * The machine id is the 64-character hex SHA-256 of a fixed prefix plus ANDROID_ID, so it
     * stays the same while ANDROID_ID does and never exposes the raw value.
     */
    private fun info(): JSONObject {
        val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val md = MessageDigest.getInstance("SHA-256")
        val d = md.digest("miratro-android|$androidId".toByteArray())
        val machineId = d.joinToString("") { "%02x".format(it) }
        return JSONObject()
            .put("machineId", machineId)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("release", Build.VERSION.RELEASE)
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(60))
            .put("version", BuildConfig.VERSION_NAME)
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("testHooks", BuildConfig.TEST_HOOKS)
            .put("testBase", "")
            .put("locale", Locale.getDefault().language)
    }

    /**
     * Only HTTPS to two exact host names passes; subdomains, other ports' schemes and plain http
     * all fail.
     */
    private fun allowed(u: URL): Boolean =
        u.protocol == "https" && (u.host == "onboarding.partner-portal.example" || u.host == "suite-vendor.example")

    /**
     * Runs one request from url, optional method (default GET), headers, body and timeoutMs
     * (default 60000), and returns the status, the body text and any Location header.
     */
    private fun http(j: JSONObject): JSONObject {
        val url = URL(j.getString("url"))
        if (!allowed(url)) throw SecurityException("host_not_allowed")
        val c = url.openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        c.connectTimeout = 15000
        c.readTimeout = j.optInt("timeoutMs", 60000)
        c.requestMethod = j.optString("method", "GET")
        c.setRequestProperty("User-Agent", "MiratroSuite-Android/${BuildConfig.VERSION_NAME}")
        // Caller headers are set after the User-Agent, so one with the same name replaces it.
        j.optJSONObject("headers")?.let { h -> h.keys().forEach { c.setRequestProperty(it, h.getString(it)) } }
        if (j.has("body")) {
            c.doOutput = true
            c.outputStream.use { it.write(j.getString("body").toByteArray()) }
        }
        // Reading responseCode sends the request; error statuses read errorStream, and a null
        // stream gives an empty body.
        val status = c.responseCode
        val location = c.getHeaderField("Location") // redirects are surfaced, not followed (origin pin)
        val stream = if (status >= 400) c.errorStream else c.inputStream
        val bytes = stream?.use { readCapped(it, 8 * 1024 * 1024) } ?: ByteArray(0)
        return JSONObject().put("status", status).put("body", String(bytes)).put("location", location ?: "")
    }

    /**
     * Reads s to the end in 64 KiB chunks, throwing once the running total passes cap; with an 8
     * MiB cap, a body of exactly 8 MiB is returned and one byte more fails.
     */
    private fun readCapped(s: InputStream, cap: Int): ByteArray {
        val out = ByteArrayOutputStream(); val b = ByteArray(65536); var n: Int; var total = 0
        while (s.read(b).also { n = it } >= 0) { total += n; if (total > cap) throw IllegalStateException("too_large"); out.write(b, 0, n) }
        return out.toByteArray()
    }

    // --- file pick / save / share ---

    private val pendingSave = HashMap<Int, Pair<String, ByteArray>>()

    /**
     * Opens the system document picker limited to the mimes array, or any type when it is absent;
     * the answer comes later in onActivityResult under the tag "pick:id".
     */
    private fun pick(id: String, j: JSONObject) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, j.optJSONArray("mimes")?.let { arr -> Array(arr.length()) { arr.getString(it) } } ?: arrayOf("*/*"))
        }
        activity.runOnUiThread {
            // The code and tag are stored before the picker starts, so the result handler can find
            // them.
            val rc = nextReq(); waiting[rc] = "pick:$id"; activity.startActivityForResult(intent, rc)
        }
    }

    /**
     * Bad base64 fails here, before any UI opens; the bytes wait in pendingSave under the request
     * code until the user picks a destination and onActivityResult writes them.
     */
    private fun save(id: String, j: JSONObject) {
        val bytes = Base64.decode(j.getString("b64"), Base64.DEFAULT)
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE); type = j.optString("mime", "application/octet-stream")
            putExtra(Intent.EXTRA_TITLE, j.getString("name"))
        }
        activity.runOnUiThread {
            val rc = nextReq(); waiting[rc] = "save:$id"; pendingSave[rc] = j.getString("name") to bytes
            activity.startActivityForResult(intent, rc)
        }
    }

    private fun share(id: String, j: JSONObject) {
        // The share folder is emptied on every call, so only the latest shared file stays in the
        // cache.
        val dir = File(activity.cacheDir, "share").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
        // Any character other than a word character, dot, hyphen or space becomes an underscore,
        // so "a/b:c.txt" becomes "a_b_c.txt".
        val safe = j.getString("name").replace(Regex("[^\\w.\\- ]"), "_")
        val file = File(dir, safe)
        file.writeBytes(Base64.decode(j.getString("b64"), Base64.DEFAULT))
        // share and updateInstall build content URIs with the same authority, packageName plus
        // ".files".
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".files", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = j.optString("mime", "application/octet-stream")
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.runOnUiThread { activity.startActivity(Intent.createChooser(send, null)) }
        // Replies once the chooser is posted; it does not report whether the user finished
        // sharing.
        ok(id, true)
    }

    private fun external(url: String) {
        val u = Uri.parse(url)
        // Any scheme other than https is refused before the URL goes to whichever app handles
        // ACTION_VIEW.
        if (u.scheme != "https") throw SecurityException("https only")
        activity.runOnUiThread {
            activity.startActivity(Intent(Intent.ACTION_VIEW, u))
        }
    }

    /**
     * Request codes count up from 100, and waiting maps each one to "op:id" until its result
     * arrives.
     */
    private var nextReq = 100
    private val waiting = HashMap<Int, String>()
    private fun nextReq() = nextReq++

    /** Delivers the result of a pending pick or save document request back to JS. */
    fun onActivityResult(rc: Int, result: Int, data: Intent?) {
        // Codes not issued here are ignored, so the activity can forward every result.
        val tag = waiting.remove(rc) ?: return
        val saved = pendingSave.remove(rc)
        // With limit 2, any colon inside the id stays part of the id.
        val (op, id) = tag.split(":", limit = 2)
        val uri = data?.data
        // A cancel or a missing URI is an ok reply carrying ok false, not a failure.
        if (result != Activity.RESULT_OK || uri == null) { ok(id, JSONObject().put("ok", false)); return }
        pool.execute {
            try {
                when (op) {
                    "pick" -> {
                        // The picked file goes back as its name plus base64 with no line breaks.
                        val (name, bytes) = activity.readUri(uri)
                        ok(id, JSONObject().put("ok", true).put("name", name)
                            .put("b64", Base64.encodeToString(bytes, Base64.NO_WRAP)))
                    }
                    else -> {
                        val (name, bytes) = saved ?: throw IllegalStateException("nothing to save")
                        // "wt" opens for writing and truncates, so a shorter file fully replaces
                        // the old content; a null stream fails with "cannot write".
                        activity.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
                            ?: throw IllegalStateException("cannot write")
                        ok(id, JSONObject().put("ok", true).put("name", name))
                    }
                }
            } catch (e: Exception) { fail(id, e.message ?: "file error") }
        }
    }

    // --- In-place APK updates ---
    private fun updateFile() = File(activity.cacheDir, "updates/MiratroSuite-update.apk")

    /** Downloads the URL given in [j] (size-capped) into the update cache while hashing the
     * bytes with SHA-256, which must match the given hash. On a size or hash mismatch or a
     * failed read the file is deleted and the call fails. */
    private fun updateDownload(j: JSONObject): JSONObject {
        val url = URL(j.getString("url"))
        if (!allowed(url)) throw SecurityException("host_not_allowed")
        // Lowercasing lets an uppercase hex hash match the lowercase hex computed below.
        val sha256 = j.getString("sha256").lowercase(Locale.ROOT)
        val size = j.getLong("size")
        // The entry needs exactly 64 hex characters and a size from 1 byte up to 200 MiB.
        if (!Regex("^[0-9a-f]{64}$").matches(sha256) || size <= 0 || size > 200L * 1024 * 1024)
            throw IllegalArgumentException("bad manifest entry")
        val dest = updateFile()
        // Any earlier download is removed before the new one starts.
        dest.parentFile?.mkdirs(); dest.delete()
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 15000; c.readTimeout = 60000
        c.setRequestProperty("User-Agent", "MiratroSuite-Android/${BuildConfig.VERSION_NAME}")
        // Only status 200 is accepted; anything else fails as download_http_ plus the code.
        if (c.responseCode != 200) throw IllegalStateException("download_http_${c.responseCode}")
        val md = MessageDigest.getInstance("SHA-256")
        var total = 0L
        try {
            c.inputStream.use { s ->
                dest.outputStream().use { out ->
                    val b = ByteArray(65536); var n: Int
                    while (s.read(b).also { n = it } >= 0) {
                        // Reading stops as soon as more than size bytes arrive, and the partial
                        // file is deleted below.
                        total += n; if (total > size) throw IllegalStateException("size_mismatch")
                        md.update(b, 0, n); out.write(b, 0, n)
                    }
                }
            }
        } catch (e: Exception) { dest.delete(); throw e }
        val hash = md.digest().joinToString("") { "%02x".format(it) }
        // A short download is caught here; when both checks fail, the size error is the one
        // reported.
        if (total != size || hash != sha256) {
            dest.delete(); throw IllegalStateException(if (total != size) "size_mismatch" else "hash_mismatch")
        }
        return JSONObject().put("ok", true).put("size", total).put("sha256", hash)
    }

    /** Hands the downloaded APK to the system installer through a FileProvider
     * content:// URI, asking for the install permission first if it is missing. */
    private fun updateInstall() {
        val apk = updateFile()
        // Fails with no_update until updateDownload has written the file.
        if (!apk.exists()) throw IllegalStateException("no_update")
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".files", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant and NEW_TASK let the installer open the content URI from outside this
            // task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // Send the user to grant the install permission; the cached APK is kept.
            activity.runOnUiThread {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            }
            // Throwing after opening settings makes the page get allow_install, so it can call
            // updateInstall again once permission is given.
            throw IllegalStateException("allow_install")
        }
        // A true reply only means the installer intent was posted, not that installation finished.
        activity.runOnUiThread { activity.startActivity(intent) }
    }

}
