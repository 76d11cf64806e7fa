/*
 * Robolectric tests of the DFP ad module. AdRequest.setAd registers the ad, or the HTML banner,
 * that an ad unit returns. NativeCustomTemplateAd records the request it was served for, its
 * impressions and the assets clicked. Rows come either from the running kiosk through kioskRow,
 * where the module is the page's second row, or from a DFPModule set up from JSON against the
 * first tab bar item. Loads finish asynchronously, so tests either poll with idleUntil or run
 * updateAdContent() in runBlocking, idle the main looper and bind again.
 */
package dk.velrotor.dfp

import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.R as GlideR
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import com.google.gson.Gson
import com.velrotor.reader.MainActivity
import com.velrotor.reader.base.model.json.modules.DFPModuleConfiguration
import com.velrotor.reader.base.utils.AppConfig
import com.velrotor.reader.base.utils.UserConfig
import com.velrotor.reader.base.view.TransformationUnitDisplay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DFPTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each round runs all pending main-looper tasks and then checks the condition. It sleeps 20 ms
     * so other threads can progress, and gives up after 5 s of wall-clock time. The do-while
     * checks at least once even if the deadline has already passed.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out")
    }

    /** Starts the app and returns the DFP row of the kiosk page at [tab] (the page's second module). */
    private fun kioskRow(tab: Int): DFPViewHolder {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs queued fragment transactions so the kiosk container and its pages exist before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle()
        val container = activity.supportFragmentManager.findFragmentById(com.velrotor.reader.R.id.main_container)!!
        // ViewPager2's fragment adapter tags each page fragment "f" plus its item id, which here
        // equals the tab position.
        val list = container.childFragmentManager.findFragmentByTag("f$tab")!!.requireView() as RecyclerView
        // The row must be scrolled to and laid out for findViewHolderForAdapterPosition to return
        // it instead of null.
        list.scrollToPosition(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return list.findViewHolderForAdapterPosition(1) as DFPViewHolder
    }

    private fun directModule(json: String): Pair<DFPModule, DFPViewHolder> {
        // The module is set up for the first tab bar item with no region and no fragment.
        val kiosk = AppConfig.getInstance().getTabbarConfiguration()!!.getItems()[0]
        val module = DFPModule(app)
        module.setup(Gson().fromJson(json, DFPModuleConfiguration::class.java), kiosk, null, null)
        return module to module.createViewHolder(LayoutInflater.from(app), FrameLayout(app))
    }

    /**
     * Converts dp through the app's own converter so that margins and sizes compare in pixels.
     */
    private fun px(dp: Int) = TransformationUnitDisplay().toPixels(dp)

    @Test
    fun nativeAdIsRequestedForSelectedRegionAndShownWithStyledTitleImpressionAndClick() {
        // Selects region 2 for tab bar key "1". The request targeting is then expected to carry
        // that region's customer, folder and local title.
        UserConfig.setSelectedRegionId(2, "1")
        // On Robolectric's default portrait phone configuration the any_phone image is expected,
        // not the landscape one. The click assertion checks the same choice.
        val ad = NativeCustomTemplateAd("11223344", mapOf("landscape_phone" to Uri.parse("http://localhost/l.png"),
                "any_phone" to Uri.parse("http://localhost/p.png"), "any" to Uri.parse("http://localhost/a.png"), "Headline" to "Tilbud"))
        AdRequest.setAd("/1234/kiosk_native", ad)
        val row = kioskRow(0)
        // The row's adLayout is tagged "SUCCESS" once the native content is shown.
        idleUntil { row.adLayout.tag == "SUCCESS" }

        // Targeting holds the selected region's customer, folderid and loktitel, plus one entry
        // per configured customer/local title pair.
        assertEquals(mapOf("customer" to "syd", "folderid" to "202", "loktitel" to "Syd", "nord/101" to "Nord", "syd/202" to "Syd"),
                ad.request!!.customTargeting)
        // With no ad_personalization_allowed preference, the request carries npa "1". The next
        // test shows that no extras bundle is sent when the preference is true.
        assertEquals("1", ad.request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
        assertEquals(View.VISIBLE, row.adLayout.visibility)
        // Glide keeps its request on the view under its custom target tag. The request's string
        // contains the model, which shows the URL chosen.
        assertTrue(row.adImage.getTag(GlideR.id.glide_custom_view_target_tag).toString().contains("model=http://localhost/p.png"))
        assertEquals(View.GONE, row.webView.visibility)
        assertEquals(1, ad.impressions)
        row.adLayout.performClick()
        // The click is reported with the name of the asset that was displayed.
        assertEquals(listOf("any_phone"), ad.clicks)

        val title = row.moduleTitle
        assertEquals("Annonce", title.text)
        assertEquals(View.VISIBLE, title.visibility)
        assertEquals(Color.parseColor("#1A1A1A"), title.currentTextColor)
        // Text size is read in pixels, so the expected 14 sp is multiplied by scaledDensity.
        assertEquals(14 * app.resources.displayMetrics.scaledDensity, title.textSize)
        assertEquals(Typeface.createFromAsset(app.assets, "kiosk_font.ttf"), title.typeface)
        val margins = title.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(listOf(px(8), px(8), px(4)), listOf(margins.leftMargin, margins.topMargin, margins.bottomMargin))
    }

    @Test
    fun nativeAdFallsBackToHtmlUrlThenHtmlAndAsksPersonalizedWhenAllowed() {
        app.getSharedPreferences("app_prefs", 0).edit().putBoolean("ad_personalization_allowed", true).commit()
        UserConfig.setSelectedRegionId(1, "1")
        val (module, holder) = directModule("""{"title":"Annonce","ad_unit_id":"u","template_id":"t","customer_titles":["nord/101"],"local_titles":["Nord"]}""")
        // Registers the ad and loads it in runBlocking. It then idles the looper so posted results
        // run, and rebinds the same holder, which is reused across both deliveries.
        fun deliver(assets: Map<String, Any>): NativeCustomTemplateAd {
            val ad = NativeCustomTemplateAd("t", assets)
            AdRequest.setAd("u", ad)
            runBlocking { module.updateAdContent() }
            shadowOf(Looper.getMainLooper()).idle()
            module.bind(holder, 0)
            return ad
        }

        // No phone image is present, so html_url takes precedence over html. The web view loads
        // the URL and the image is hidden.
        val urlAd = deliver(mapOf("portrait_tablet" to Uri.parse("http://localhost/t.png"), "html_url" to "http://localhost/ad", "html" to "<p>x</p>"))
        assertEquals(mapOf("customer" to "nord", "folderid" to "101", "loktitel" to "Nord", "nord/101" to "Nord"), urlAd.request!!.customTargeting)
        assertNull(urlAd.request!!.getNetworkExtrasBundle(AdMobAdapter::class.java))
        assertEquals("http://localhost/ad", shadowOf(holder.webView).lastLoadedUrl)
        assertEquals(View.GONE, holder.adImage.visibility)
        assertEquals("html_url", holder.adLayout.assetName)

        // Without html_url, the HTML is loaded as data and the headline is hidden, even though one
        // is supplied.
        deliver(mapOf("html" to "<p>x</p>", "Headline" to "Tilbud"))
        assertEquals("<p>x</p>", shadowOf(holder.webView).lastLoadData.data)
        assertEquals("html", holder.adLayout.assetName)
        assertEquals(View.GONE, holder.headline.visibility)
    }

    @Test
    fun headlineOnlyAdArrivingAfterTheFirstBindShowsTheRowAndLoadsNoPage() {
        val (module, holder) = directModule("""{"title":"Annonce","ad_unit_id":"u","template_id":"t"}""")
        // Binding before any ad has loaded hides the row. The module keeps the later content, so a
        // second bind shows it.
        module.bind(holder, 0)
        assertEquals(View.GONE, holder.adLayout.visibility)
        AdRequest.setAd("u", NativeCustomTemplateAd("t", mapOf("Headline" to "Tilbud")))
        runBlocking { module.updateAdContent() }
        shadowOf(Looper.getMainLooper()).idle()
        module.bind(holder, 0)
        assertEquals(View.VISIBLE, holder.adLayout.visibility)
        assertEquals("Tilbud", holder.headline.text.toString())
        // A headline-only ad shows the row but loads no page into the web view.
        assertNull(shadowOf(holder.webView).lastLoadedUrl)
    }

    @Test
    fun bannerWithoutTemplateLoadsConfiguredSizeIntoRow() {
        AdRequest.setAd("/1234/kiosk_banner", "<b>Banner</b>")
        val row = kioskRow(1)
        // The banner is added as the fourth child of adLayout, index 3, so the wait is for it to
        // appear.
        idleUntil { row.adLayout.childCount > 3 }
        val banner = row.adLayout.getChildAt(3) as PublisherAdView
        assertEquals(View.VISIBLE, row.adLayout.visibility)
        // The kiosk's configured banner is expected at 300 by 250 dp.
        assertEquals(listOf(px(300), px(250)), banner.getChildAt(0).layoutParams.let { listOf(it.width, it.height) })

        val (module, holder) = directModule("""{"ad_unit_id":"u","ad_width":320,"ad_height":50}""")
        AdRequest.setAd("u", "<b>Banner</b>")
        runBlocking { module.updateAdContent() }
        shadowOf(Looper.getMainLooper()).idle()
        module.bind(holder, 0)
        // A second idle lets the banner view added during bind be attached.
        shadowOf(Looper.getMainLooper()).idle()
        val sized = (holder.adLayout.getChildAt(3) as PublisherAdView).getChildAt(0).layoutParams
        assertEquals(listOf(px(320), px(50)), listOf(sized.width, sized.height))
    }

    @Test
    fun rowStaysHiddenWithoutFillOrWithNothingToShow() {
        // Only a tablet image is supplied, so on the phone configuration the native row has
        // nothing to show.
        val nothing = NativeCustomTemplateAd("11223344", mapOf("portrait_tablet" to Uri.parse("http://localhost/t.png")))
        AdRequest.setAd("/1234/kiosk_native", nothing)
        val native = kioskRow(0)
        val banner = kioskRow(1)
        // After the request is seen, the extra sleep and idle let late results from both rows run
        // before the rows are checked.
        idleUntil { nothing.request != null }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        for (row in listOf(native, banner)) {
            assertEquals(View.GONE, row.adLayout.visibility)
            assertEquals(View.GONE, row.moduleTitle.visibility)
        }
        // Nothing was shown, so no impression may be recorded.
        assertEquals(0, nothing.impressions)
    }
}
