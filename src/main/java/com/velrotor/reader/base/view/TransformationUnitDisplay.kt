package com.velrotor.reader.base.view

import android.content.res.Resources
import android.util.TypedValue

class TransformationUnitDisplay {
    /** dp to whole pixels with the system display metrics. */
    fun toPixels(dp: Int): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().displayMetrics))
}
