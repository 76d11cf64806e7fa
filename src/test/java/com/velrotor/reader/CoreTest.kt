/*
 * Robolectric tests of app start-up. Each launch() builds MainActivity through its full lifecycle.
 * started() drains the shadow's queue of started activities into class names, so it returns each
 * start only once. The kiosk test inspects the fragment placed in main_container and the
 * configuration passed in its arguments. The onboarding test depends on preferences carrying over
 * between launches within one test, so its steps must stay in this order.
 */
package com.velrotor.reader

import android.app.Activity
import android.view.View
import com.google.android.material.tabs.TabLayout
import com.velrotor.reader.base.model.json.configuration.TabbarItemConfiguration
import com.velrotor.reader.base.preferences.AppPrefs
import com.velrotor.reader.base.utils.UserConfig
import com.velrotor.reader.onboarding.local.OnboardingActivity
import dk.velrotor.news_modules.ModulesPagesContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val onboarding = OnboardingActivity::class.java.name

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * generateSequence stops at the first null from nextStartedActivity. The list therefore holds
     * every start since the last drain, and a later call on the same activity sees only newer
     * starts.
     */
    private fun started(activity: Activity): List<String?> =
            generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()

    @Test
    fun launchShowsConfiguredKioskWithItsTabsAndStoresTheRegionAdsRead() {
        val activity = launch()
        val kiosk = activity.supportFragmentManager.findFragmentById(R.id.main_container) as ModulesPagesContainer
        val item = kiosk.requireArguments().getSerializable("configuration.key") as TabbarItemConfiguration
        assertEquals("kiosk", item.getType())
        assertEquals(4, kiosk.requireView().findViewById<TabLayout>(R.id.module_pages_tab_layout).tabCount)
        // The kiosk stored its first region; the ad targeting reads the same value by the region key.
        assertEquals(1, UserConfig.getSelectedRegion(item.getRegionKey()))
    }

    @Test
    fun onboardingOpensOnFirstRunThenOnNewVersionOrInfoClick() {
        // On the first launch onboarding must start.
        assertTrue(onboarding in started(launch()))

        // Closing the onboarding screen must finish it, and the next launch must no longer start
        // it.
        val screen = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.onboarding_close).performClick()
        assertTrue(screen.isFinishing)

        val second = launch()
        assertFalse(onboarding in started(second))
        // The info button starts onboarding again even after it has been closed.
        second.findViewById<View>(R.id.kiosk_info_button).performClick()
        assertTrue(onboarding in started(second))

        // A stored remind version one above the running app version makes the next launch start
        // onboarding again.
        AppPrefs.getInstance().setOnboardingItemRemindVersion(Application.getAppResources().getAppVersion() + 1)
        assertTrue(onboarding in started(launch()))
    }
}
