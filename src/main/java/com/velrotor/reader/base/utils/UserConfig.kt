package com.velrotor.reader.base.utils

import android.content.Context
import android.content.SharedPreferences
import com.velrotor.reader.base.ContextHolder

/**
 * The user's choices, kept in the "user_config" SharedPreferences file. The region picked in a
 * kiosk is stored per tabbar id; ad targeting reads it back with the tabbar's region key, which
 * is that same id.
 */
object UserConfig {
    private val prefs: SharedPreferences
        get() = ContextHolder.getInstance().context.getSharedPreferences("user_config", Context.MODE_PRIVATE)

    /** -1 when no region is stored for the tabbar. */
    @JvmStatic
    fun getSelectedRegionId(tabbarId: String): Int = prefs.getInt("selected_region_$tabbarId", -1)

    @JvmStatic
    fun setSelectedRegionId(id: Int, tabbarId: String) = prefs.edit().putInt("selected_region_$tabbarId", id).apply()

    @JvmStatic
    fun getSelectedRegion(regionKey: String): Int = getSelectedRegionId(regionKey)
}
