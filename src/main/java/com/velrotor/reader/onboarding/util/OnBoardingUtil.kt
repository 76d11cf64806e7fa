/*
 * Decides whether onboarding should appear and launches it, from resource flags and two AppPrefs
 * values. initPreferences clears the first-run flag and saves the current app version, after which
 * shouldShowOnboarding returns false until the app version differs from the saved one.
 */
package com.velrotor.reader.onboarding.util

import android.content.Context
import android.content.Intent

import com.velrotor.reader.R
import com.velrotor.reader.base.AppResources
import com.velrotor.reader.base.preferences.AppPrefs
import com.velrotor.reader.onboarding.local.OnboardingActivity
import com.velrotor.reader.onboarding.url.OnboardingUrl

class OnBoardingUtil(private val context: Context, private val appResources: AppResources) {

    fun shouldShowOnboarding(): Boolean {
        val isOnboardingConfigured: Boolean = appResources.getBoolean(R.bool.show_onboarding) || appResources.getString(R.string.onboarding_url).isNotEmpty()
        val isFirstRun = AppPrefs.getInstance().isOnBoardingFirstRun()
        val isSet = isOnboardingConfigured && isFirstRun
        val isVersionCheckEnabled = appResources.getBoolean(R.bool.onboarding_version_check)
        return if (isVersionCheckEnabled) {
            val appVersion = appResources.getAppVersion()
            val remindVersion = AppPrefs.getInstance().getOnboardingItemRemindVersion()
            // With the version check on, a current version different from the saved remind version
            // returns true even when onboarding is neither configured nor on its first run.
            isSet || appVersion != remindVersion
        } else {
            isSet
        }
    }

    fun startOnboarding() {
        // An empty onboarding URL selects the local activity; any other value opens the URL-based
        // one.
        val intent = if (appResources.getString(R.string.onboarding_url).isEmpty()) {
            Intent(context, OnboardingActivity::class.java)
        } else {
            Intent(context, OnboardingUrl::class.java)
        }
        context.startActivity(intent)
    }

    companion object {
        fun initPreferences(appResources: AppResources) {
            AppPrefs.getInstance().setOnBoardingIsFirstRun(false)
            AppPrefs.getInstance().setOnboardingItemRemindVersion(appResources.getAppVersion())
        }
    }
}
