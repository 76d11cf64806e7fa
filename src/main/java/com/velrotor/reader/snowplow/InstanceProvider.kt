/*
 * Lazy initializer that returns the SnowplowTracker object itself, backing its instance property.
 */
package com.velrotor.reader.snowplow

internal object InstanceProvider : () -> SnowplowTracker {
    override fun invoke() = SnowplowTracker
}
