/*
 * One shared instance reads and writes the onboarding and ad settings. Each access fetches the
 * file through ContextHolder's context, so ContextHolder.init must have run first. Writes use
 * apply(), which saves asynchronously.
 */
package com.velrotor.reader.base.preferences

import android.content.Context
import android.content.SharedPreferences
import com.velrotor.reader.base.ContextHolder

/** App-wide settings, kept in the "app_prefs" SharedPreferences file. */
class AppPrefs private constructor() {
    private val prefs: SharedPreferences
        get() = ContextHolder.getInstance().context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * Defaults to true until the flag is written, so a fresh install counts as a first run.
     */
    fun isOnBoardingFirstRun(): Boolean = prefs.getBoolean("onboarding_first_run", true)

    fun setOnBoardingIsFirstRun(value: Boolean) = prefs.edit().putBoolean("onboarding_first_run", value).apply()

    /**
     * Returns 0 when no remind version has been stored.
     */
    fun getOnboardingItemRemindVersion(): Int = prefs.getInt("onboarding_remind_version", 0)

    fun setOnboardingItemRemindVersion(version: Int) = prefs.edit().putInt("onboarding_remind_version", version).apply()

    fun isAdPersonalizationAllowed(): Boolean = prefs.getBoolean("ad_personalization_allowed", false)

    companion object {
        private val instance = AppPrefs()

        @JvmStatic
        fun getInstance(): AppPrefs = instance
    }
}
