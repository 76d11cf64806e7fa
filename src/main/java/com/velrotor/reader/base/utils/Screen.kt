/*
 * Reads the current resource configuration on each call. A smallest width of 600 dp or more counts
 * as a tablet.
 */
package com.velrotor.reader.base.utils

import android.content.res.Configuration
import com.velrotor.reader.base.ContextHolder

object Screen {
    private val configuration: Configuration
        get() = ContextHolder.getInstance().context.resources.configuration

    @JvmStatic
    fun isTablet(): Boolean = configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun isLandscape(): Boolean = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
