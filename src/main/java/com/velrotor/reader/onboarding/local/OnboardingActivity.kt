package com.velrotor.reader.onboarding.local

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.onboarding.util.OnBoardingUtil

/** The local onboarding screen: a short text and a button that closes it. */
class OnboardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        findViewById<View>(R.id.onboarding_close).setOnClickListener { finish() }
    }

    /** Finishing marks the onboarding as seen for this app version. */
    override fun finish() {
        OnBoardingUtil.initPreferences(Application.getAppResources())
        super.finish()
    }
}
