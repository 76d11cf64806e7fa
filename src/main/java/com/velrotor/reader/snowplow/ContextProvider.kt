/*
 * Lazy initializer that returns ContextHolder's current Context at the moment it is invoked.
 */
package com.velrotor.reader.snowplow

import android.content.Context
import com.velrotor.reader.base.ContextHolder

internal object ContextProvider : () -> Context {
  override fun invoke(): Context = ContextHolder.getInstance().context
}
