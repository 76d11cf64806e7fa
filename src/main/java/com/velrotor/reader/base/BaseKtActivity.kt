package com.velrotor.reader.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** An activity that exposes the extras it was launched with (e.g. a notification's title, goto, kioskcontainer). */
open class BaseKtActivity : AppCompatActivity() {

    private val arguments: MutableMap<String, Any?> by lazy {
        val extras = intent?.extras
        extras?.keySet()?.associateWithTo(HashMap<String, Any?>()) { extras.get(it) } ?: HashMap()
    }

    fun getLaunchArguments(): MutableMap<String, Any?> = arguments

    /** Empties the arguments, also in the intent, so they are not acted on again. */
    fun clearLaunchArguments() {
        arguments.clear()
        intent?.replaceExtras(Bundle())
    }
}
