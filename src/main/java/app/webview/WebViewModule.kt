/*
 * Turns a module into a list item that shows an embedded web view or a placeholder, or sends a
 * fullscreen module's URL to an external browser. Inflation picks the fullscreen or regular layout
 * and sets the fullscreen flag that the touch listener later reads, so it must run before binding.
 * Binding sets up the web view only when the module has no URL. It resolves region codes from
 * parallel resource arrays, stores the spread-view values in private preferences, and opens a
 * kiosk or widget builder on the web view. Modules with a URL use the base adapter's binding
 * instead.
 */
package app.webview

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

import com.velrotor.reader.Application
import com.velrotor.reader.base.modules.factory.TabBarItemFactory
import com.velrotor.reader.base.view.CheckModuleTitle

import de.zgt.ta.R
import features.FeatureFlags
import modules.ModuleAdapter
import modules.ViewHolder
import product.BrochureProduct

class WebViewModule : ModuleAdapter() {

    lateinit var tabBarItemFactory: TabBarItemFactory
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Set only during inflation and never reset, so once any fullscreen module is inflated it
     * stays true for this adapter instance.
     */
    private var isFullscreen: Boolean = false
    /**
     * Guards the external launch so the browser is started at most once per adapter instance,
     * however often the layout is inflated.
     */
    private var openedExternally: Boolean = false

    @SuppressLint("CommitPrefEdits")
    private val checkModuleTitle = CheckModuleTitle ()

    @SuppressLint("CommitPrefEdits")
    override fun onCreateViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup): ViewHolder {

        val layout: View

        if (getModule().isFullscreen()) {
            layout = layoutInflater.inflate(R.layout.webview_module_fullscreen_layout, parent, false)
            isFullscreen=true
        } else {
            layout = layoutInflater.inflate(R.layout.webview_module_layout, parent, false)
        }

        // The browser is started on the first inflate only, and the layout is still returned
        // after it.
        if (isFullscreen  && !getModule().opensInApp() && !openedExternally) {
            openedExternally = true
            val url = getModule().getUrl()
            val context = parent.context
            // A null URL skips the launch, but the flag stays set, so no later inflate retries it.
            if (url != null){
                openExternalUrl(url, context)
            }
        }

        return ViewHolder(layout)
    }

    @SuppressLint("CommitPrefEdits")
    override fun bindViewHolder(holder: ViewHolder, position: Int) {
        val url = getModule().getUrl()

        // The web view is configured only for modules without a URL. Modules with a URL fall
        // through to the base binding at the end.
        if (url == null || url.isEmpty()) {

            val resources = Application.getAppResources()

            // The preferences are fetched again on every bind from the web view's context, so the
            // lateinit field is always set before the writes below.
            sharedPreferences = holder.webview.context.getSharedPreferences("weekli", Context.MODE_PRIVATE)

            val moduleTitle = getModule().getTitle()
            checkModuleTitle.check(moduleTitle, holder.header)

            val webViewHeader = holder.header

            val context: Context = holder.view.context
            setupHeader(context, webViewHeader)
            setupHeaderActions(webViewHeader)

            holder.webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            holder.webview.webChromeClient = WebChromeClient()
            holder.webview.settings.javaScriptEnabled = true

            // The listener always returns false, so the web view still gets every event; it only
            // decides whether the parent may steal the gesture.
            holder.webview.setOnTouchListener { v, event ->
                val view = v.parent
                holder.webview.isFocusable = true

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // The touch-down point is kept in adapter fields and read by later MOVE
                        // events, so every holder shares one starting point.
                        startY = event.y
                        startX = event.x

                    }

                    MotionEvent.ACTION_MOVE -> {
                        // In fullscreen the web view keeps the whole gesture and turns on its own
                        // scrolling and scrollbars.
                        if (isFullscreen) {

                            holder.webview.requestDisallowInterceptTouchEvent(true)
                            holder.webview.isScrollContainer = true
                            holder.webview.bringToFront()

                            holder.webview.isScrollbarFadingEnabled = true
                            holder.webview.isVerticalScrollBarEnabled = true
                            holder.webview.isHorizontalScrollBarEnabled = true

                            holder.webview.settings.useWideViewPort = true

                        } else {
                            // A move that stays within 25 px of the start vertically counts as
                            // horizontal, and the parent is told not to intercept. For example,
                            // start y=100 and move y=120 keeps the gesture, while a move to y=140
                            // with x within 10 px of the start lets the parent scroll. Moves
                            // outside both bands leave the earlier request unchanged.
                            if (startY - 25 < event.y && event.y < startY + 25) {
                                view.requestDisallowInterceptTouchEvent(true)
                            } else if (startX - 10 < event.x && event.x < startX + 10) {
                                view.requestDisallowInterceptTouchEvent(false)
                            }

                        }
                    }

                    MotionEvent.ACTION_CANCEL -> {
                        // Allow the container to handle this event, and not the web view
                        view.requestDisallowInterceptTouchEvent(false)
                    }
                }
                false
            }

            // The web view is transparent with scrollbars hidden, and the fullscreen touch branch
            // turns the scrollbars back on.
            holder.webview.setBackgroundColor(Color.TRANSPARENT)
            holder.webview.isVerticalScrollBarEnabled = false
            holder.webview.isHorizontalScrollBarEnabled = false


            val brochure = BrochureProduct.create()

            val weekliSlotMain = resources.getString(R.string.weekli_slot_main_page)
            val weekliKeyMain = resources.getString(R.string.weekli_key_main_page)
            // The stored value is prefixed so that it can be used directly as a query parameter.
            val weekliKeyConfigMain = "config=" + resources.getString(R.string.weekli_config_main_page)
            val weekliRegionTitlesMainArray =
                resources.getStringArray(R.array.weekli_region_titles_main_page)
            val weekliRegionCodesMainArray =
                resources.getStringArray(R.array.weekli_region_codes_main_page)
            var weekliRegionCodesMainPage = ""
            // The title and code arrays are matched by index against the first configured region.
            // With no match the code stays empty, and if several titles match, the last one wins.
            // The same lookup is repeated below for the prospekte page and spread-view arrays.
            for (i in weekliRegionTitlesMainArray.indices) {
                if (weekliRegionTitlesMainArray[i] == getRegionConfiguration()!!.getRegions()!![0]) {
                    weekliRegionCodesMainPage =
                        weekliRegionCodesMainArray[i]
                }
            }

            // Prospekte seite
            val weekliSlotProspektePage = resources.getString(R.string.weekli_slot_prospekte_page)
            val weekliKeyProspektePage = resources.getString(R.string.weekli_key_prospekte_page)
            val weekliKeyConfigProspektePageValue =
                resources.getString(R.string.weekli_key_config_prospekte_page)
            val weekliRegionTitlesProspektePageArray =
                resources.getStringArray(R.array.weekli_region_titles_prospekte_page)
            val weekliRegionCodesProspektePageArray =
                resources.getStringArray(R.array.weekli_region_codes_prospekte_page)
            var weekliRegionCodesProspektePage = ""
            for (i in weekliRegionTitlesProspektePageArray.indices) {
                if (weekliRegionTitlesProspektePageArray[i] == getRegionConfiguration()!!.getRegions()!![0]) {
                    weekliRegionCodesProspektePage =
                        weekliRegionCodesProspektePageArray[i]
                }
            }


            // Spread View
            val weekliSlotSpreadView = resources.getString(R.string.weekli_slot_spread_view)
            val weekliKeySpreadView = resources.getString(R.string.weekli_key_spread_view)
            val weekliKeyConfigSpreadViewValue =
                resources.getString(R.string.weekli_key_config_spread_view)
            val weekliRegionTitlesSpreadViewArray =
                resources.getStringArray(R.array.weekli_region_titles_spread_view)
            val weekliRegionCodesSpreadViewArray =
                resources.getStringArray(R.array.weekli_region_codes_spread_view)
            var weekliRegionCodesSpreadView = String()
            for (i in weekliRegionTitlesSpreadViewArray.indices) {
                if (weekliRegionTitlesSpreadViewArray[i] == getRegionConfiguration()!!.getRegions()!![0]) {
                    weekliRegionCodesSpreadView =
                        weekliRegionCodesSpreadViewArray[i]
                }
            }

            // The builders need an activity, and the fragment may be missing or detached, which
            // gives null.
            val activity = getFragment()?.activity

            // Four separate edits are applied, each one asynchronously. The stored values always
            // come from the spread-view resources, whichever builder opens below.
            if (activity != null && FeatureFlags.isEnabled()) {
                sharedPreferences
                    .edit()
                    .putString("region", weekliRegionCodesSpreadView)
                    .apply()

                sharedPreferences
                    .edit()
                    .putString("attrFromQueryString", "config=" + weekliKeyConfigSpreadViewValue)
                    .apply()
                sharedPreferences
                    .edit()
                    .putString(
                        "attrFromQuerySlotString",
                        weekliSlotSpreadView
                    )
                    .apply()
                sharedPreferences
                    .edit()
                    .putString("key", weekliKeySpreadView)
                    .apply()

                if (getModule()
                        .isFullscreen()
                ) {

                    // The fullscreen kiosk passes no key or API key and a fixed embed query as the
                    // slot, with the region code from the prospekte arrays.
                    brochure
                        .newKioskBuilder()
                        .withActivity(activity)
                        .withWebView(holder.webview)
                        .withKey(null)
                        .withApiKey(null)
                        .withSlot("embedded=1&hideHeader=1")
                        .withRegion(weekliRegionCodesProspektePage)
                        .open()
                } else {


                    // The widget builder takes the main-page slot, key and config string, with the
                    // main-page region code.
                    brochure
                        .newWidgetBuilder()
                        .withActivity(activity)
                        .withWebView(holder.webview)
                        .withKey(weekliSlotMain)
                        .withApiKey(weekliKeyMain)
                        .withSlot(weekliKeyConfigMain)
                        .withRegion(weekliRegionCodesMainPage)
                        .open()
                }
            } else if (holder.placeholder != null && holder.webview != null) {
                // Without an activity or with the feature flag off, the placeholder replaces the
                // web view and the header is hidden, but only when the layout has these views.
                holder.webview.visibility = View.GONE
                holder.placeholder.visibility = View.VISIBLE
                if (holder.header != null) {
                    holder.header.visibility = View.GONE
                }
            }
        } else {
            super.bindViewHolder(holder, position)
        }
    }

    private fun openExternalUrl(url: String?, context: Context) {
        // Reports the module as opened by its title before the browser starts.
        onModuleOpened(getModule().getTitle())
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        // The new-task flag lets startActivity work from the parent view's context, which may not
        // be an activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)

    }

    private var startX: Float = 0.0f
    private var startY: Float = 0.0f

}
