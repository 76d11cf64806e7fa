/*
 * Finds the kiosk item in the configuration, shows its ModulesPagesContainer in main_container,
 * and asks OnBoardingUtil whether onboarding is due. The info button calls the same
 * startOnboarding, so onboarding can also be reopened by hand.
 */
package com.velrotor.reader

import android.os.Bundle
import com.velrotor.reader.base.BaseKtActivity
import com.velrotor.reader.base.exception.InvalidConfigurationException
import com.velrotor.reader.base.utils.AppConfig
import com.velrotor.reader.onboarding.util.OnBoardingUtil
import dk.velrotor.news_modules.ModulesPagesContainer

/** The launcher: shows the configured kiosk and opens the onboarding when it is due. */
class MainActivity : BaseKtActivity(), ModulesPagesContainer.InfoButtonListener {

    private val onBoardingUtil by lazy { OnBoardingUtil(this, Application.getAppResources()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // This runs only on a first creation. After a recreation, such as a rotation, the fragment
        // manager restores the container itself and onboarding is not started again.
        if (savedInstanceState == null) {
            // The first item whose type is "kiosk" wins. A null tabbar, a null items list or no
            // kiosk item all end in InvalidConfigurationException.
            val kiosk = AppConfig.getInstance().getTabbarConfiguration()?.getItems()?.firstOrNull { it.getType() == "kiosk" }
                    ?: throw InvalidConfigurationException("No kiosk configured")
            supportFragmentManager.beginTransaction()
                    .replace(R.id.main_container, ModulesPagesContainer.newInstance(kiosk))
                    .commit()
            if (onBoardingUtil.shouldShowOnboarding()) {
                onBoardingUtil.startOnboarding()
            }
        }
    }

    override fun onInfoClick() {
        onBoardingUtil.startOnboarding()
    }
}
