/*
 * Shows one kiosk's pages in a ViewPager2 paired with a TabLayout, built from the
 * TabbarItemConfiguration that newInstance stores in the arguments. onViewCreated picks the region
 * and builds a PagesAdapter through setupPagesAdapter. Later rebuilds go through the same method:
 * onResume after five minutes, a launch "title" that matches a region, or the end of the region
 * picker's fade-out. onResume also acts on the "title", "goto" and "kioskcontainer" launch
 * arguments and clears them once they are handled. Changing region saves the region id for the
 * tabbar, stores the joined region titles in preferences and sends the push registration. The
 * current tab and the first-load flag live in the companion object, so all instances share them.
 */
package dk.velrotor.news_modules

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.velrotor.reader.base.BaseKtActivity
import com.velrotor.reader.base.ContextHolder
import com.velrotor.reader.base.exception.InvalidConfigurationException
import com.velrotor.reader.base.model.config.JSONHelper
import com.velrotor.reader.base.model.json.configuration.PagesItemConfiguration
import com.velrotor.reader.base.model.json.configuration.RegionItemConfiguration
import com.velrotor.reader.base.model.json.configuration.TabbarConfiguration
import com.velrotor.reader.base.model.json.configuration.TabbarItemConfiguration
import com.velrotor.reader.base.modules.types.DefaultModuleUtil
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities
import com.velrotor.reader.base.utils.AppConfig
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.base.utils.NetworksUtility
import com.velrotor.reader.base.utils.Screen
import com.velrotor.reader.base.utils.UserConfig
import com.velrotor.reader.base.utils.android.getItemType
import com.velrotor.reader.base.view.RegionPickerPopupView
import com.velrotor.reader.receivers.CloudMessagingUtilities
import com.velrotor.reader.utilities.AdUtility
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.Serializable
import java.util.ArrayList

/**
 * Listens to its own TabLayout, which drives page changes because onViewCreated turns off swiping
 * on the pager.
 */
class ModulesPagesContainer : BaseFragment(), TabLayout.OnTabSelectedListener {
    /**
     * The host activity must implement this, because onAttach casts the context to it without a
     * check.
     */
    interface InfoButtonListener {
        fun onInfoClick()
    }

    /**
     * Read once when the fragment is constructed, and dereferenced with !! in setupInfoButton.
     */
    private val tabbar: TabbarConfiguration? = AppConfig.getInstance().getTabbarConfiguration()
    /**
     * Holds the arguments' Serializable, which is cast to TabbarItemConfiguration wherever it is
     * used.
     */
    private var configuration: Serializable? = null
    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout
    private lateinit var infoButton: ImageView
    private var regionPickerButton: ImageView? = null
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Set true in onViewCreated so the first setupPagesAdapter call selects no tab, since the
     * mediator is not yet attached. Every later call reselects selectedTab.
     */
    private var tabSelectionPending = false
    private var pagerAdapter: PagesAdapter? = null
    private var listener: InfoButtonListener? = null
    private var gotoTarget: String? = null
    private var title: String? = null
    private lateinit var pages: List<PagesItemConfiguration>
    private var regionPickerPopup: RegionPickerPopupView? = null

    // Time the pages adapter was last set up; onResume uses it to decide whether to reload the kiosk.
    private var lastLoadTime = 0L
    /**
     * Region the pages are built for. It comes from the saved id in setupRegions, a matching
     * launch title in onResume, or the region picker.
     */
    private var selectedRegion: RegionItemConfiguration? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement InfoButtonListener.
        listener = context as InfoButtonListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A boolean resource picks the tabbed or plain layout. Both must provide the views that
        // onViewCreated looks up by id.
        return if (ContextHolder.getInstance().getAppResources().getBoolean(Features.MODULES_PAGES_TABBED)) {
            inflater.inflate(R.layout.modules_pages_container_tabbed, container, false)
        } else {
            inflater.inflate(R.layout.modules_pages_container, container, false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewPager.adapter = null
        tabSelectionPending = false
    }

    override fun onPause() {
        super.onPause()
        try {
            // Saved into the shared companion field. If onViewCreated never set viewPager, reading
            // the lateinit throws, and the catch falls back to tab 0.
            selectedTab = viewPager.currentItem
        } catch (exception: Exception) {
            Logging.debug(this, "Unknown tab selected")
            selectedTab = 0
        }
        // Closes any open picker so it does not stay over the paused screen.
        regionPickerPopup?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        val currentTime = System.currentTimeMillis()

        // Reload the kiosk only when the pages were set up more than five minutes ago.
        viewPager.requestFocus()
        // Example: pages built at T and resumed at T+200000 ms keep the current adapter. Resumed
        // at T+300001 ms, they are rebuilt.
        if (currentTime - lastLoadTime > 300000L) {
            Logging.debug(this, "** ModulesPagesContainer onResume : reload kiosk")
            // The rebuild is queued on the main dispatcher. It detaches the old adapter first and
            // builds for the current selectedRegion.
            lifecycleScope.launch(Dispatchers.Main) {
                pagerAdapter = null
                viewPager.adapter = null
                setupPagesAdapter(configuration as TabbarItemConfiguration, selectedRegion)
            }
        } else {
            Logging.debug(this, "** ModulesPagesContainer onResume : did not reload kiosk - recently updated")
            try {
                // Resets the shared tab to the first page without animation. An
                // IllegalStateException from the pager is ignored.
                selectedTab = 0
                viewPager.setCurrentItem(selectedTab, false)
            } catch (exception: IllegalStateException) {
            }
        }
        // The tab stored by onTabSelected then overrides that reset. It defaults to 0 when nothing
        // is stored.
        val preferredTab: Int = ReaderPreferenceUtilities.getInt("selected_top_tab", 0 /*Default to 0*/)
        viewPager.setCurrentItem(preferredTab, false)

        // Look in args for notification goto title or goto target.
        title = (activity as BaseKtActivity).getLaunchArguments()["title"] as String?
        if (title != null) {
            // An empty title skips the region match, the goto handling and the clearing of the
            // launch arguments.
            if (title!!.isNotEmpty()) {
                val config = configuration as TabbarItemConfiguration
                val regions = config.getRegions()
                // If found hit then change region.
                if (regions != null) {
                    // Each region whose titles contain the launch title becomes selectedRegion,
                    // gets saved and queues a rebuild. The break ends only the scan of that
                    // region's titles, and the outer loop moves on to the next region.
                    for (regionItemConfiguration in regions) {
                        val regionTitles = regionItemConfiguration.getTitles()
                        if (regionTitles != null) {
                            for (regionTitle in regionTitles) {
                                if (regionTitle == title) {
                                    selectedRegion = regionItemConfiguration
                                    val id = regionItemConfiguration.getId()
                                    val tabbarId = config.getId()
                                    if (id != null && tabbarId != null) {
                                        // The id is saved only when both ids exist, but the
                                        // rebuild still uses the matched region.
                                        UserConfig.setSelectedRegionId(id, tabbarId.toString())
                                    }
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        pagerAdapter = null
                                        viewPager.adapter = null
                                        setupPagesAdapter(configuration as TabbarItemConfiguration, selectedRegion)
                                    }
                                    break
                                }
                            }
                        }
                    }
                }
                // Read only inside the non-empty title branch.
                gotoTarget = (activity as BaseKtActivity).getLaunchArguments()["goto"] as String?
                if (gotoTarget != null && gotoTarget!!.isNotEmpty()) {
                    if (gotoTarget == "archive") {
                        // Indices come from the same filterPages call the adapter uses, so they
                        // match the tabs. Example: a tablet with pages [A with
                        // VLModuleMobileEdition, B, C with VLModuleArchive] filters to [B, C], and
                        // tab 1 is selected.
                        val filteredPages = filterPages(configuration as TabbarItemConfiguration)
                        for (item in filteredPages) {
                            val modules = item.getModules()
                            if (modules != null) {
                                for (module in modules) {
                                    if (module.getType().equals("VLModuleArchive")) {
                                        selectedTab = filteredPages.indexOf(item)
                                        val tab = tabLayout.getTabAt(selectedTab)
                                        tabLayout.selectTab(tab)
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
                (activity as BaseKtActivity).clearLaunchArguments()
                title = null
            }
        }
        // The tab index arrives as a string. toInt throws NumberFormatException if it is not
        // numeric.
        val tabNo = (activity as BaseKtActivity).getLaunchArguments()["kioskcontainer"] as String?
        if (tabNo != null) {
            val tab = tabNo.toInt()
            val adapter = pagerAdapter
            if (adapter != null) {
                // Example: with 3 pages, "2" moves to the third page, while "3" is ignored. The
                // arguments are cleared either way once an adapter exists, but stay when
                // pagerAdapter is null.
                if (adapter.itemCount > tab) {
                    viewPager.setCurrentItem(tab)
                    (activity as BaseKtActivity).clearLaunchArguments()
                }
                (activity as BaseKtActivity).clearLaunchArguments()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The key matches the one newInstance writes.
        configuration = arguments?.getSerializable("configuration.key")
        // This preferences file holds only the flag that records whether the region picker has
        // been auto-opened.
        sharedPreferences = requireContext().getSharedPreferences(
                "REGION_PICKER", Context.MODE_PRIVATE
        )
        tabSelectionPending = true
        if (configuration != null) {
            infoButton = view.findViewById(R.id.kiosk_info_button)
            viewPager = view.findViewById(R.id.modules_view_pager)
            tabLayout = view.findViewById(R.id.module_pages_tab_layout)
            // With user input off, pages change only through tabs or code.
            viewPager.isUserInputEnabled = false
            // Keeps up to six pages on each side of the current one alive.
            viewPager.offscreenPageLimit = 6
            val tabbarConfiguration = configuration as TabbarItemConfiguration
            setupInfoButton()
            // Must run before setupPagesAdapter because it sets selectedRegion.
            setupRegions(tabbarConfiguration, view)
            setupPagesAdapter(tabbarConfiguration, selectedRegion)
            // configureTab reads this list by position. It uses the same filter as the adapter, so
            // tab names line up with pages.
            pages = filterPages(tabbarConfiguration)
            // firstLoad is true only after newInstance, so a fresh container starts at tab 0. A
            // recreated view keeps the tab saved in onPause.
            if (firstLoad) {
                selectedTab = 0
                firstLoad = false
            }
            if (selectedTab != 0) {
                viewPager.setCurrentItem(selectedTab)
            }
            // The mediator creates one tab per adapter page and names it through configureTab.
            TabLayoutMediator(tabLayout, viewPager) {
                tab, position -> configureTab(tab, position)}.attach()
            infoButton.setOnClickListener{ view: View ->  onInfoButtonClick(view)}
        }
        tabLayout.addOnTabSelectedListener(this)
    }

    private fun setupPagesAdapter(
            tabbarItemConfiguration: TabbarItemConfiguration,
            selectedRegionItemConfiguration: RegionItemConfiguration?
    ) {
        // Restarts the five-minute window that onResume checks.
        lastLoadTime = System.currentTimeMillis()
        val pages = filterPages(tabbarItemConfiguration)
        // The child fragment manager and the view lifecycle tie the page fragments to this
        // fragment's view.
        pagerAdapter = PagesAdapter(
                childFragmentManager,
                viewLifecycleOwner.getLifecycle(),
                pages, selectedRegionItemConfiguration, tabbarItemConfiguration
        )

        // The new adapter fades in on the pager's next layout change.
        TransitionManager.beginDelayedTransition(viewPager, Fade(Fade.IN))
        viewPager.adapter = pagerAdapter
        // Skipped only on the first build from onViewCreated.
        if (!tabSelectionPending) {
            tabLayout.getTabAt(selectedTab)?.select()
            viewPager.setCurrentItem(selectedTab, false)
        }
        tabSelectionPending = false
    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        try {
            val defaultModuleUtil = DefaultModuleUtil(appResources())
            // The tab name comes from DefaultModuleUtil for the page's first module type, with the
            // page title passed along.
            val title = defaultModuleUtil.getTitle(pages[position].getModules()!![0].getType(),
                    pages[position].getTitle())
            // A null result leaves the tab without text.
            title?.let { tab.setText(title) }
        } catch(e: Exception) {
            // A null or empty module list throws above, so the plain page title is used.
            tab.setText(pages[position].getTitle())
        }
    }

    private fun setupInfoButton() {
        // Every tabbar item with an info button sets the icon, so the last such item wins. The
        // icon name is resolved as a drawable in the app's package.
        for(configuration in tabbar!!.getItems()) {
            configuration.getInfoButton()?.let { infoButtonConfiguration ->
                val res = appResources().getIdentifier(infoButtonConfiguration.getIcon()!!, "drawable", requireActivity().packageName)
                infoButton.setImageResource(res)
            }
        }
    }

    private fun setupRegions(tabbarConfiguration: TabbarItemConfiguration, view: View) {
        // A missing region list stops setup with an exception. An empty list instead throws
        // NoSuchElementException at first() below.
        val regions: List<RegionItemConfiguration> = tabbarConfiguration.getRegions() ?: throw InvalidConfigurationException(
                "Kiosk with tabbar id "
                        + tabbarConfiguration.getId()
                        + " don't have any regions configurated."
        )
        // Example: saved id 3 with region ids [1, 3] selects region 3. Saved id 7 falls back to
        // region 1 and saves 1 for this tabbar.
        val savedRegionId = UserConfig.getSelectedRegionId("${tabbarConfiguration.getId()}")
        selectedRegion = regions.firstOrNull { it.getId() == savedRegionId }
        if (selectedRegion == null) {
            selectedRegion = regions.first()
            regions.first().getId()?.let {
                UserConfig.setSelectedRegionId(
                        it,
                        "${tabbarConfiguration.getId()}"
                )
            }
        }
        // The push titles depend on the saved region ids, so registration runs after saving.
        registerPushNotificationTitles()

        // The picker is offered only when there is a choice of regions.
        if (regions.size > 1) {
            setupRegionPickerButton(view, regions)
        } else {
            hideRegionButton(view)
        }
    }

    private fun setupRegionPickerButton(view: View, regions: List<RegionItemConfiguration>) {
        regionPickerButton = view.findViewById<View>(R.id.region_picker_button) as? ImageView
        val packageInfo = context!!.packageManager
                .getPackageInfo(context!!.packageName, 0)
        // The install time equals the last update time only while the app has never been updated.
        val firstInstallTime = packageInfo.firstInstallTime
        val lastUpdateTime = context!!.packageManager
                .getPackageInfo(context!!.packageName, 0).lastUpdateTime
        // Once the flag is true the picker is never auto-opened, so the auto-open happens at most
        // once per install.
        val isOpened = sharedPreferences.getBoolean("REGION_PICKER", false)
        regionPickerButton!!.visibility = View.VISIBLE
        if (!isOpened) {
            if (firstInstallTime != lastUpdateTime) {
                // Not a fresh install, skip automatic click
                sharedPreferences.edit().putBoolean("REGION_PICKER", true).apply()
            } else {
                // Runs on the view lifecycle, so the delayed click is cancelled if the view is
                // destroyed within the second.
                viewLifecycleOwner.lifecycleScope.launch {
                    delay(1000) // Open the region picker automatically after a short delay.
                    withContext(Dispatchers.Main) {
                        // The click reaches the listener set below, which is registered before the
                        // delay ends.
                        regionPickerButton!!.performClick()
                        regionPickerButton!!.isPressed = true
                        sharedPreferences.edit().putBoolean("REGION_PICKER", true).apply()
                    }
                }
            }
        }
        regionPickerButton?.setOnClickListener {
            showRegionPickerView(regions)
        }
    }

    private fun showRegionPickerView(regions: List<RegionItemConfiguration>) {
        // A new popup is created on each open, and each open launches its own collection of
        // regionFlow.
        regionPickerPopup = RegionPickerPopupView(requireContext(), appResources())
        regionPickerPopup?.show(regionPickerButton!!, regions, selectedRegion)

        // Choosing the already selected region only closes the popup.
        regionPickerPopup?.regionFlow?.onEach { region ->
            if(selectedRegion != region) {
                // When offline the popup closes with a toast. The region is not selected or saved
                // and the pages are not rebuilt.
                if (!NetworksUtility.isOnline()) {
                    regionPickerPopup?.dismiss()
                    Toast.makeText(activity,
                            ContextHolder.getInstance().getAppResources().getString(R.string.no_network),
                            Toast.LENGTH_SHORT).show()
                    return@onEach
                }
                selectedRegion = region
                // The adapter is dropped at once, and the rebuild waits for the fade.
                pagerAdapter = null
                val tabbarItemConfiguration = configuration as TabbarItemConfiguration
                // A region chosen here must have an id, or !! throws.
                UserConfig.setSelectedRegionId(region.getId()!!,
                        "${tabbarItemConfiguration.getId()}")
                registerPushNotificationTitles()
                // Fades out the pager that loses its adapter below, then rebuilds with the new
                // region when the fade ends.
                TransitionManager.beginDelayedTransition(viewPager, Fade(Fade.OUT).apply {
                    // Rebuild the pages adapter once the transition has ended.
                    addListener(object : TransitionListenerAdapter() {
                        override fun onTransitionEnd(transition: Transition) {
                            setupPagesAdapter(tabbarItemConfiguration, selectedRegion)
                        }
                    })
                })
                viewPager.adapter = null
                // Ads are reloaded in the background after a region change.
                loadAds()
            }
            regionPickerPopup?.dismiss()
        }?.launchIn(lifecycleScope)
        // The tab open when the picker appears is the one the rebuild reselects.
        selectedTab = tabLayout.selectedTabPosition
    }

    private fun filterPages(
            tabbarItemConfiguration: TabbarItemConfiguration
    ): List<PagesItemConfiguration> {
        // On tablets any page with a VLModuleMobileEdition module is dropped, while phones get the
        // configured list unchanged. Example: [A with that module, B] becomes [B] on a tablet.
        val pages =
                tabbarItemConfiguration.getPages() as MutableList<PagesItemConfiguration>
        val filteredPages: MutableList<PagesItemConfiguration> = ArrayList()
        if (Screen.isTablet()) {
            for (page in pages) {
                var addPage = true
                val modules = page.getModules()
                if (modules != null) {
                    for (module in modules) {
                        if (module.getType() != null && module.getType() == "VLModuleMobileEdition") {
                            addPage = false
                        }
                    }
                }
                if (addPage) {
                    filteredPages.add(page)
                }
            }
            return filteredPages
        }
        return pages
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.let {
            // An event for the tab already stored in selectedTab does nothing, so reselecting the
            // current tab has no effect.
            if (tab.position != selectedTab) {
                selectedTab = tab.position
                // Persisted so onResume can restore this tab.
                ReaderPreferenceUtilities.putInt("selected_top_tab", selectedTab)
                viewPager.setCurrentItem(selectedTab, false)
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        // Unused
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        // Handled like a selection.
        onTabSelected(tab)
    }

    private fun hideRegionButton(view: View) {
        // The button may be absent from the layout, in which case nothing changes.
        regionPickerButton = view.findViewById<View>(R.id.region_picker_button) as? ImageView
        regionPickerButton?.visibility = View.GONE
    }

    private fun onInfoButtonClick(view: View) {
        listener?.onInfoClick()
    }

    private fun loadAds() {
        // Ad loading runs off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            AdUtility.loadAds(AdUtility.getAdConfig())
        }
    }

    // Get all "kiosk" titles to include in the update.
    fun getPushNotificationTitles(): String {
        // Titles are appended to this string and then flattened into a comma-separated list.
        var newPushTitlesString = ""
        // The first localization object is turned into an array of its values. Its first value is
        // walked as the item list, keeping only items of type "kiosk".
        AppConfig.getInstance().getJsonConfig().getLocalizations()
                .getJSONObject(0)
                ?.toJSONArray(AppConfig.getInstance().getJsonConfig().getLocalizations().getJSONObject(0)?.names())
                ?.getJSONArray(0)
                ?.let { JSONHelper.objectIterator(it) }
                ?.asSequence()
                ?.filter { getItemType(it) == "kiosk" }
                ?.forEach { item ->
                    val tabbarId = item.getString("tabbar_id")
                    // Finds the region whose id matches the one saved for the item's tabbar and
                    // appends that region's titles array as JSON text. A kiosk with no match adds
                    // nothing, so no matches give "".
                    val selectedRegionId = UserConfig.getSelectedRegionId(tabbarId)
                    val selectedRegion: JSONObject? = JSONHelper.objectIterator(item.getJSONArray("regions"))
                            .asSequence()
                            .filter { it.getInt("id") == selectedRegionId }
                            .firstOrNull()
                    if (selectedRegion != null) {
                        newPushTitlesString += selectedRegion.getJSONArray("titles")
                    }
                }
        // Example: ["A","B"]["C"] becomes ["A","B,C"] and then A","B,C. After that it becomes
        // A","B,C without brackets, and finally A,B,C once the escape backslashes and JSON quotes
        // are stripped.
        newPushTitlesString = newPushTitlesString.replace("\\", "")
                .replace("\"][\"", ",")
                .replace("[\"", "")
                .replace("\"]", "")
                .replace("\",\"", ",")

        return newPushTitlesString
    }

    fun registerPushNotificationTitles() {
        // Stored under "push_titles" before the registration is sent.
        ReaderPreferenceUtilities.putString("push_titles", getPushNotificationTitles())

        // Register with the server when a registration id is available.
        val registrationId = CloudMessagingUtilities.getRegistrationId()
        // A null or empty registration id skips sending.
        if (!TextUtils.isEmpty(registrationId)) {
            lifecycleScope.launch { registerPush(registrationId) }
        }
    }

    suspend fun registerPush(registrationId: String) {
        // Sending runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            CloudMessagingUtilities.sendRegistration(registrationId)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    companion object {

        /**
         * Shared by every instance, so the tab survives recreation of the fragment.
         */
        private var selectedTab = 0
        private var firstLoad = true

        fun newInstance(configuration: TabbarItemConfiguration): ModulesPagesContainer {
            // Each new container opens at the first tab, because onViewCreated resets selectedTab
            // while this flag is set.
            setFirstLoad(true)
            val moduleContainer = ModulesPagesContainer()
            moduleContainer.arguments = bundleOf("configuration.key" to configuration)
            return moduleContainer
        }

        fun setFirstLoad(firstLoad: Boolean) {
            ModulesPagesContainer.firstLoad = firstLoad
        }
    }
}
