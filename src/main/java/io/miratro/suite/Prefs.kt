/*
 * Gets, sets and deletes strings in one private SharedPreferences store. get returns null when a
 * key is missing, and writes use apply, so they finish asynchronously.
 */
package io.miratro.suite

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val NAME = "suite"
    private fun sp(c: Context) = c.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    fun get(c: Context, k: String) = sp(c).getString(k, null)
    fun set(c: Context, k: String, v: String) = sp(c).edit().putString(k, v).apply()
    fun del(c: Context, k: String) = sp(c).edit().remove(k).apply()
}
