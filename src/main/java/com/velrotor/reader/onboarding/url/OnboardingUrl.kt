package com.velrotor.reader.onboarding.url

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.onboarding.util.OnBoardingUtil

/** The onboarding shown from R.string.onboarding_url in a web view, with a close button. */
class OnboardingUrl : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_url)
        val webView = findViewById<WebView>(R.id.onboarding_web_view)
        webView.webViewClient = WebViewClient()
        webView.loadUrl(getString(R.string.onboarding_url))
        findViewById<View>(R.id.onboarding_close).setOnClickListener { finish() }
    }

    /** Finishing marks the onboarding as seen for this app version. */
    override fun finish() {
        OnBoardingUtil.initPreferences(Application.getAppResources())
        super.finish()
    }
}
