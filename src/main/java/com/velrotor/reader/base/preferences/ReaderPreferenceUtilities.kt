/*
 * Get and put for int and string settings, callable statically from Java. Every call looks the
 * file up through ContextHolder's context, which must already be initialised, and puts save
 * asynchronously with apply().
 */
package com.velrotor.reader.base.preferences

import android.content.Context
import android.content.SharedPreferences
import com.velrotor.reader.base.ContextHolder

/** The reader's own settings, kept in the "reader_preferences" SharedPreferences file. */
object ReaderPreferenceUtilities {
    private val prefs: SharedPreferences
        get() = ContextHolder.getInstance().context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE)

    @JvmStatic
    fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    @JvmStatic
    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    /**
     * The platform call can return null, so the elvis operator falls back to the default and
     * callers always get a non-null String.
     */
    @JvmStatic
    fun getString(key: String, defaultValue: String): String = prefs.getString(key, defaultValue) ?: defaultValue

    @JvmStatic
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
}
