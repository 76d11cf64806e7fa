package com.velrotor.reader.base.utils

import android.util.Log

object Logging {
    /** A text source is the tag itself; any other source is tagged by its class name. */
    private fun tag(source: Any) = source as? String ?: source.javaClass.simpleName

    @JvmStatic
    fun debug(source: Any, message: String) {
        Log.d(tag(source), message)
    }

    @JvmStatic
    fun info(source: Any, message: String) {
        Log.i(tag(source), message)
    }
}
