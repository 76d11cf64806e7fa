/*
 * Robolectric tests of the kiosk container in MainActivity: tab titles and the stored tab, the
 * tablet layout, the info button, the region picker and launch arguments. launch() passes string
 * extras and idles the main looper for a second. Unless freshInstall is set, it first marks
 * REGION_PICKER as already opened, so the picker does not open by itself. tapRegion clicks picker
 * rows by their text. The fresh-install test answers push registration on a local HTTP server and
 * reads the decoded form bodies from a queue.
 */
package dk.velrotor.news_modules

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.velrotor.reader.MainActivity
import com.velrotor.reader.base.model.json.configuration.TabbarItemConfiguration
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities
import com.velrotor.reader.base.utils.UserConfig
import com.velrotor.reader.onboarding.local.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KioskTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the app with the given launch arguments; unless [freshInstall], the picker counts as opened before. */
    private fun launch(vararg extras: Pair<String, String>, freshInstall: Boolean = false): ActivityController<MainActivity> {
        // commit() writes the flag before the activity is built, so its start-up code reads it.
        if (!freshInstall) app.getSharedPreferences("REGION_PICKER", Context.MODE_PRIVATE).edit().putBoolean("REGION_PICKER", true).commit()
        val intent = Intent(app, MainActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // Idles after setup so that fragment transactions and other posted start-up work run
        // before the caller inspects the activity.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    /**
     * Advances the main looper's clock by one second, running tasks that fall due in that window.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun MainActivity.tabs() = findViewById<TabLayout>(R.id.module_pages_tab_layout)
    private fun MainActivity.pager() = findViewById<ViewPager2>(R.id.modules_view_pager)
    private fun MainActivity.titles() = (0 until tabs().tabCount).map { tabs().getTabAt(it)!!.text.toString() }
    /**
     * This is the latest popup of the whole application, which may belong to an activity from an
     * earlier test.
     */
    private fun popup(): PopupWindow? = shadowOf(app).latestPopupWindow

    private fun tapRegion(text: String) {
        // The latest popup must exist, and one of its TextView rows must match the text exactly;
        // first() throws otherwise.
        val list = popup()!!.contentView as ViewGroup
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == text }.performClick()
        idle()
    }

    @Test
    fun pagesAreTabsAndTheChosenTabIsStoredAndRestored() {
        val controller = launch()
        val activity = controller.get()
        assertEquals(listOf("Forside", "Prospekter", "Arkiv", "E-avis"), activity.titles())
        activity.tabs().getTabAt(2)!!.select()
        // Selecting a tab stores its position under selected_top_tab and moves the pager.
        assertEquals(2, ReaderPreferenceUtilities.getInt("selected_top_tab", 0))
        assertEquals(2, activity.pager().currentItem)
        // After a pause and resume, the pager must still show the stored tab.
        controller.pause().resume()
        idle()
        assertEquals(2, activity.pager().currentItem)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletLeavesOutTheMobileEditionPage() {
        assertEquals(listOf("Forside", "Prospekter", "Arkiv"), launch().get().titles())
    }

    @Test
    fun infoButtonShowsTheConfiguredIconAndReachesOnInfoClick() {
        val activity = launch().get()
        val button = activity.findViewById<ImageView>(R.id.kiosk_info_button)
        assertEquals(R.drawable.ic_kiosk_info, shadowOf(button.drawable).createdFromResId)
        // Clears starts made during launch so that the next started activity is the one from the
        // click.
        shadowOf(activity).clearNextStartedActivities()
        button.performClick()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun regionPickerOpensOnFreshInstallAndSwitchesRegionSendingPushTitles() {
        val bodies = LinkedBlockingQueue<String>()
        // The push server's port is read from push_server_url, and the server listens on
        // 127.0.0.1.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", URL(app.getString(R.string.push_server_url)).port), 0)
        // Bodies are URL-decoded so assertions can compare plain text, including non-ASCII titles.
        server.createContext("/") { exchange ->
            bodies.add(URLDecoder.decode(String(exchange.requestBody.readBytes()), "UTF-8"))
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            // The registration id is stored before launch, so start-up sends it with the current
            // region's titles.
            ReaderPreferenceUtilities.putString("push_registration_id", "reg-1")
            val activity = launch(freshInstall = true).get()
            // A fresh install starts in region 1, whose titles are sent as "Nord".
            assertEquals("registration_id=reg-1&titles=Nord", bodies.poll(5, TimeUnit.SECONDS))
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.region_picker_button).visibility)
            // The picker opens by itself about a second after a fresh install.
            // Earlier tests' activities may open pickers of their own meanwhile: wait for this one's.
            for (i in 0 until 40) if (popup()?.let { it.isShowing && it.contentView.context === activity } != true) { Thread.sleep(100); idle() }
            val oldAdapter = activity.pager().adapter
            tapRegion("Syd, Sønderjylland")
            assertEquals(2, UserConfig.getSelectedRegionId("1"))
            // Titles shown in the picker as "Syd, Sønderjylland" are stored and sent joined by
            // commas with no space.
            assertEquals("Syd,Sønderjylland", ReaderPreferenceUtilities.getString("push_titles", ""))
            assertEquals("registration_id=reg-1&titles=Syd,Sønderjylland", bodies.poll(5, TimeUnit.SECONDS))
            assertNotNull(activity.pager().adapter)
            // Switching region installs a new pager adapter with the same four pages.
            assertNotSame(oldAdapter, activity.pager().adapter)
            assertEquals(4, activity.pager().adapter!!.itemCount)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun leavingBeforeThePickerOpensByItselfCancelsIt() {
        val crashes = LinkedBlockingQueue<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Captures uncaught exceptions from any thread, so a crash from the picker's delayed
        // opening after destroy shows up in the queue.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // The activity is destroyed before the picker's delayed opening, which the sleep of
            // 1.2 s then outlasts.
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
            Thread.sleep(1200)
            idle()
            assertNull(crashes.poll(1, TimeUnit.SECONDS))
            assertNull(popup())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun oneRegionHidesThePickerButton() {
        val activity = launch().get()
        // A kiosk with a single region, id 5, under tab bar id 3.
        val kiosk = Gson().fromJson("""{"type":"kiosk","tabbar_id":3,"regions":[{"id":5,"titles":["Eneste"]}],"pages":[{"title":"Side"}]}""",
                TabbarItemConfiguration::class.java)
        activity.supportFragmentManager.beginTransaction().replace(R.id.main_container, ModulesPagesContainer.newInstance(kiosk)).commitNow()
        idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.region_picker_button).visibility)
        // The only region is selected by itself and stored under the tab bar id "3".
        assertEquals(5, UserConfig.getSelectedRegionId("3"))
    }

    @Test
    fun offlineRegionPickShowsNoNetworkAndChangesNothing() {
        val activity = launch().get()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Reports a disconnected Wi-Fi network as the active network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        val oldAdapter = activity.pager().adapter
        activity.findViewById<View>(R.id.region_picker_button).performClick()
        tapRegion("Syd, Sønderjylland")
        // An offline pick only shows the no_network toast. Region, push titles and pager adapter
        // all stay as they were.
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast())
        assertEquals(1, UserConfig.getSelectedRegionId("1"))
        assertEquals("Nord", ReaderPreferenceUtilities.getString("push_titles", ""))
        assertSame(oldAdapter, activity.pager().adapter)
    }

    @Test
    fun launchArgumentsSwitchRegionAndSelectTabs() {
        // A title extra matching a region selects region 2, and goto "archive" selects tab 2.
        val notified = launch("title" to "Sønderjylland", "goto" to "archive").get()
        assertEquals(2, UserConfig.getSelectedRegionId("1"))
        assertEquals(2, notified.tabs().selectedTabPosition)
        assertEquals(2, notified.pager().currentItem)
        // kioskcontainer "1" opens the pager at item 1.
        assertEquals(1, launch("kioskcontainer" to "1").get().pager().currentItem)
    }
}
