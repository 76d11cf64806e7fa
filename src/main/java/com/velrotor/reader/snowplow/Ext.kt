/*
 * Formats values for tracking payloads.
 */
package com.velrotor.reader.snowplow

import com.velrotor.reader.base.AppResources

/**
 * Null or blank input gives "N/A"; longer input keeps its first maxLength characters, so 40
 * characters become 36 by default.
 */
fun String?.truncate(maxLength: Int = 36): String {
    return this?.let {
        if (it.isNotBlank()) {
            if (it.length > maxLength) {
                it.substring(0, maxLength)
            } else {
                it
            }
        } else {
            "N/A"
        }
    } ?: "N/A"
}

fun AppResources.getVersionString() = getAppVersionName() + " 3.22.05.25-88-gb07db24fc"
