/*
 * Robolectric tests of kiosk pages and their modules. kioskPages() starts MainActivity and returns
 * a lookup from tab index to that page's RecyclerView. webModule() sets up a WebViewModule from
 * JSON for the first tab bar item and its first region, with an optional host fragment. The web
 * module tests read loaded URLs from shadow web views and browser intents from the application
 * shadow. The last test reloads ads through AdUtility and compares the targeting on each ad's
 * recorded request.
 */
package dk.velrotor.news_modules

import android.content.Intent
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.webview.WebViewModule
import com.google.gson.Gson
import com.velrotor.reader.MainActivity
import com.velrotor.reader.base.model.json.modules.WebViewModuleConfiguration
import com.velrotor.reader.base.utils.AppConfig
import com.velrotor.reader.base.utils.UserConfig
import com.velrotor.reader.utilities.AdUtility
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import de.zgt.ta.R
import dk.velrotor.dfp.DFPViewHolder
import modules.ViewHolder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ModulesPageTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the app and returns the module lists of the kiosk's pages, by tab. */
    private fun kioskPages(): (Int) -> RecyclerView {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val container = activity.supportFragmentManager.findFragmentById(com.velrotor.reader.R.id.main_container)!!
        // The lookup runs each time the lambda is called, using ViewPager2's "f" plus position
        // tags. The !! throws if that page's fragment has not been created yet.
        return { container.childFragmentManager.findFragmentByTag("f$it")!!.requireView() as RecyclerView }
    }

    private fun webModule(json: String, fragment: Fragment? = null) = WebViewModule().apply {
        val kiosk = AppConfig.getInstance().getTabbarConfiguration()!!.getItems()[0]
        // The first region of the first tab bar item is passed explicitly, together with the
        // optional fragment.
        setup(Gson().fromJson(json, WebViewModuleConfiguration::class.java), kiosk, kiosk.getRegions()!![0], fragment)
    }

    @Test
    fun pageListsItsModulesInConfigurationOrderSkippingUnknownTypes() {
        val page = kioskPages()
        val front = page(0)
        // The front page has two rows, a web view module and then a DFP row. Configured entries of
        // unknown type are expected to be left out.
        assertEquals(2, front.adapter!!.itemCount)
        assertTrue(front.findViewHolderForAdapterPosition(0) is ViewHolder)
        assertTrue(front.findViewHolderForAdapterPosition(1) is DFPViewHolder)
        // The archive page has no module rows.
        assertEquals(0, page(2).adapter!!.itemCount)
    }

    @Test
    fun webModuleOpensWidgetOrKioskForSelectedRegionAndStoresSpreadView() {
        UserConfig.setSelectedRegionId(2, "1")
        val page = kioskPages()
        // The expected URLs are built from the brochure entry of the bundled weekliServices.json
        // asset.
        val services = JSONObject(app.assets.open("weekliServices.json").reader().readText()).getJSONObject("brochure")
        val res = app.resources
        // Returns the URL last loaded by the web view in the first row of the given tab.
        fun loaded(tab: Int) = shadowOf((page(tab).findViewHolderForAdapterPosition(0) as ViewHolder).webview).lastLoadedUrl

        // On tab 0 the widget URL carries region, slot, key and config query parameters, in that
        // order, the last three taken from string resources.
        assertEquals(services.getString("widgetUrl") + "?region=7100&slot=" + res.getString(R.string.weekli_slot_main_page) +
                "&key=" + res.getString(R.string.weekli_key_main_page) + "&config=" + res.getString(R.string.weekli_config_main_page), loaded(0))
        // On tab 1 the kiosk URL carries the selected region's name, "syd", followed by the
        // embedded and hideHeader flags.
        assertEquals(services.getString("kioskUrl") + "?region=syd&embedded=1&hideHeader=1", loaded(1))
        // Loading the pages stores the spread-view region, config, slot and key in the "weekli"
        // preferences.
        val prefs = app.getSharedPreferences("weekli", 0)
        assertEquals("DK83", prefs.getString("region", null))
        assertEquals("config=" + res.getString(R.string.weekli_key_config_spread_view), prefs.getString("attrFromQueryString", null))
        assertEquals(res.getString(R.string.weekli_slot_spread_view), prefs.getString("attrFromQuerySlotString", null))
        assertEquals(res.getString(R.string.weekli_key_spread_view), prefs.getString("key", null))
    }

    @Test
    fun withoutActivityPlaceholderReplacesWebViewAndHeaderHides() {
        // A Fragment that is not attached to an activity makes bind show the placeholder, hide the
        // web view and header, and load nothing.
        val module = webModule("""{"type":"VLModuleWebView","title":"Tilbud"}""", Fragment())
        val holder = module.createViewHolder(LayoutInflater.from(app), FrameLayout(app))
        module.bind(holder, 0)
        assertEquals(View.VISIBLE, holder.placeholder.visibility)
        assertEquals(View.GONE, holder.webview.visibility)
        assertEquals(View.GONE, holder.header.visibility)
        assertNull(shadowOf(holder.webview).lastLoadedUrl)
    }

    @Test
    fun moduleUrlLoadsAndFullscreenOutsideAppOpensBrowser() {
        val url = "http://localhost/tilbud"
        val external = webModule("""{"title":"Web","url":"$url","fullscreen":true}""")
        val holder = external.createViewHolder(LayoutInflater.from(app), FrameLayout(app))
        // For a fullscreen module that does not open in the app, createViewHolder starts an
        // ACTION_VIEW intent for the URL at once.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        external.bind(holder, 0)
        assertEquals(url, shadowOf(holder.webview).lastLoadedUrl)
        // A second createViewHolder on the same module starts nothing, so the browser opens only
        // once per module.
        external.createViewHolder(LayoutInflater.from(app), FrameLayout(app))
        assertNull(shadowOf(app).nextStartedActivity)

        // With opens_in_app set, no browser intent is started.
        webModule("""{"title":"Web","url":"$url","fullscreen":true,"opens_in_app":true}""")
                .createViewHolder(LayoutInflater.from(app), FrameLayout(app))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun reloadedLiveAdsAreTargetedAtTheNewRegion() {
        fun delivered(ad: NativeCustomTemplateAd): String? {
            // Polls for up to 100 rounds of 20 ms and returns the folderid targeting of the first
            // request the ad records.
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                ad.request?.let { return it.customTargeting["folderid"] }
                Thread.sleep(20)
            }
            return null
        }
        val first = NativeCustomTemplateAd("11223344", mapOf("Headline" to "Tilbud"))
        AdRequest.setAd("/1234/kiosk_native", first)
        kioskPages()
        assertEquals("101", delivered(first))

        // After switching to region 2, reloading through AdUtility must send a request targeted at
        // folder 202.
        UserConfig.setSelectedRegionId(2, "1")
        val second = NativeCustomTemplateAd("11223344", mapOf("Headline" to "Tilbud"))
        AdRequest.setAd("/1234/kiosk_native", second)
        runBlocking { AdUtility.loadAds(AdUtility.getAdConfig()) }
        assertEquals("202", delivered(second))
    }
}
