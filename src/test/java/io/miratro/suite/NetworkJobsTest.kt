/*
 * Runs the Bridge's http and updateDownload methods against a local MockWebServer speaking TLS,
 * and checks both the answers and what the server received. The setup builds one certificate for
 * both vendor names, lets the server present it and makes HttpsURLConnection trust it, so the TLS
 * handshake succeeds. Each test enqueues one response per request it expects and counts requests
 * afterwards, which shows that refused calls never reached the server.
 */
package io.miratro.suite

import java.io.File
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The vendor's hosts are this machine through src/test/hosts; the test trusts its own certificate. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class NetworkJobsTest : BridgeHarness() {
    /**
     * JUnit makes a new instance per test, so each test has its own server; base is rebuilt from
     * its port on every use.
     */
    private val server = MockWebServer()
    private val base get() = "https://suite-vendor.example:${server.port}"

    @Before
    fun start() {
        // Both names go in the certificate because the http test also calls the partner portal
        // host.
        val cert = HeldCertificate.Builder()
            .addSubjectAlternativeName("suite-vendor.example")
            .addSubjectAlternativeName("onboarding.partner-portal.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        // Every HttpsURLConnection made afterwards uses this factory, which trusts only the test
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory())
        server.start()
        launch()
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun httpSendsTheRequestAndSurfacesTheAnswer() {
        server.enqueue(MockResponse().setBody("hello"))
        val get = okJson(call("http", """{"url":"$base/a","headers":{"X-Key":"k1"}}"""))
        // A plain 200 gives location as an empty string, and the compared text fixes the key order
        // status, body, location.
        assertEquals("""{"status":200,"body":"hello","location":""}""", get.toString())
        server.takeRequest().let {
            assertEquals("GET /a", "${it.method} ${it.path}")
            assertEquals("k1", it.getHeader("X-Key"))
        }

        server.enqueue(MockResponse().setResponseCode(201).setBody("made"))
        val post = "https://onboarding.partner-portal.example:${server.port}/p"
        assertEquals(201, okJson(call("http", """{"url":"$post","method":"POST","body":"payload"}""")).getInt("status"))
        server.takeRequest().let { assertEquals("POST payload", "${it.method} ${it.body.readUtf8()}") }

        // The 302 is not followed: its Location comes back to the caller, and no extra request is
        // made, as the count of 4 confirms.
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "$base/next"))
        assertEquals("$base/next", okJson(call("http", """{"url":"$base/r"}""")).getString("location"))
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
        // A 404 is still a successful reply carrying the body.
        assertEquals("missing", okJson(call("http", """{"url":"$base/m"}""")).getString("body"))
        assertEquals(4, server.requestCount)

        // Plain http to an allowed host and https to localhost are both refused, and the server
        // count stays at 4.
        assertEquals("false,\"host_not_allowed\"", call("http", """{"url":"http://suite-vendor.example:${server.port}/a"}"""))
        assertEquals("false,\"host_not_allowed\"", call("http", """{"url":"https://localhost:${server.port}/a"}"""))
        assertEquals(4, server.requestCount)
    }

    @Test
    fun updateDownloadChecksSizeAndHash() {
        val bytes = ByteArray(3000) { it.toByte() }
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val apk = File(activity.cacheDir, "updates/MiratroSuite-update.apk")
        fun download(sha: String, size: Int) =
            call("updateDownload", """{"url":"$base/u.apk","sha256":"$sha","size":$size}""")

        server.enqueue(MockResponse().setBody(okio.Buffer().write(bytes)))
        // The hash is sent uppercase yet matches, and the reply gives it back lowercase.
        assertEquals("""{"ok":true,"size":3000,"sha256":"$hash"}""", okJson(download(hash.uppercase(), 3000)).toString())
        assertArrayEquals(bytes, apk.readBytes())
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // The downloaded file is the one updateInstall picks up.
        assertEquals("true,true", call("updateInstall"))

        server.enqueue(MockResponse().setBody(okio.Buffer().write(bytes)))
        assertEquals("false,\"hash_mismatch\"", download("0".repeat(64), 3000))
        // After each failed download the apk file is gone.
        assertFalse(apk.exists())
        // Here the body is shorter than the announced 3000; below, 3000 bytes arrive against an
        // announced 2000; both give size_mismatch.
        server.enqueue(MockResponse().setBody(okio.Buffer().write(bytes, 0, 2000)))
        assertEquals("false,\"size_mismatch\"", download(hash, 3000))
        assertFalse(apk.exists())
        server.enqueue(MockResponse().setBody(okio.Buffer().write(bytes)))
        assertEquals("false,\"size_mismatch\"", download(hash, 2000))
        assertFalse(apk.exists())
        server.enqueue(MockResponse().setResponseCode(404))
        // A failing status is reported with its code in the error text.
        assertEquals("false,\"download_http_404\"", download(hash, 3000))
        // The short hash abc and a size of 0 are refused before any request: five responses were
        // served, one per download that passed these checks.
        assertEquals("false,\"bad manifest entry\"", download("abc", 3000))
        assertEquals("false,\"bad manifest entry\"", download(hash, 0))
        assertEquals(5, server.requestCount)
    }
}
