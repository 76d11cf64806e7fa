/*
 * Lazy initializer that returns ContextHolder's AppResources when first invoked, for
 * SnowplowTracker's resources property.
 */
package com.velrotor.reader.snowplow

import com.velrotor.reader.base.AppResources
import com.velrotor.reader.base.ContextHolder

internal object ResourcesProvider : () -> AppResources {
    override fun invoke(): AppResources = ContextHolder.getInstance().appResources
}
