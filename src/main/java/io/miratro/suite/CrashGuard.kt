/*
 * Keeps the latest uncaught exception in a file so a later run can read it once. install puts a
 * handler in front of the existing default one, and take reads the file and deletes it even if
 * parsing fails.
 */
package io.miratro.suite

import android.content.Context
import org.json.JSONObject
import java.io.File

// Captura a ÚLTIMA exceção não-tratada e grava em last-crash.json; o handler anterior
// continua sendo chamado em seguida.
object CrashGuard {
    private fun file(c: Context) = File(c.filesDir, "last-crash.json")

    fun install(c: Context) {
        val app = c.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // The stack is cut to 40 lines and then to 8000 characters, so the file stays
                // small.
                val trace = e.stackTraceToString().lines().take(40).joinToString("\n")
                file(app).writeText(
                    JSONObject()
                        .put("message", (e.message ?: e.javaClass.name).take(500))
                        .put("stack", trace.take(8000))
                        .toString()
                )
            } catch (_: Exception) {}
            // This runs even when the write failed, so the earlier handler still gets the crash.
            prev?.uncaughtException(t, e)
        }
    }

    // Lê e apaga a última exceção registrada (null se não houver).
    fun take(c: Context): JSONObject? {
        val f = file(c)
        if (!f.exists()) return null
        return try { JSONObject(f.readText()) } catch (_: Exception) { null } finally { f.delete() }
    }
}
