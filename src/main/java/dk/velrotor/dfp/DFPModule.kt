/*
 * Fetches an ad for one list module and binds it into the module's row. updateAdContent picks one
 * of two paths. With a template id, an AdLoader requests a custom template ad, and the companion
 * callback stores it in nativeAd and then shows or updates the module. Without one, the shared
 * PublisherAdView is loaded, and its listener sets adLoaded and calls update. onBindViewHolder
 * reads that shared state: it hides the ad layout until one path has produced an ad, otherwise it
 * styles the title and either attaches adView or renders the native ad's image, HTML URL or inline
 * HTML.
 */
package dk.velrotor.dfp

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import com.velrotor.reader.base.model.json.configuration.RegionItemConfiguration
import com.velrotor.reader.base.model.json.modules.DFPModuleConfiguration
import com.velrotor.reader.base.modules.VLModule
import com.velrotor.reader.base.preferences.AppPrefs
import com.velrotor.reader.base.utils.L
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.base.utils.Screen
import com.velrotor.reader.base.utils.UserConfig
import com.velrotor.reader.base.view.TransformationUnitDisplay
import com.velrotor.reader.base.view.fonts.LocalFonts

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds per-module state (nativeAd, adLoaded, adUnitId, templateId) that the load callbacks write
 * and onBindViewHolder reads, so a bind before any load finishes shows nothing.
 */
open class DFPModule(application: Context) : VLModule<DFPViewHolder, DFPModuleConfiguration>() {

    private val unitDisplay: TransformationUnitDisplay = TransformationUnitDisplay()
    private val applicationContext: Context = application
    /**
     * Created once from the application context with the module, so every bind on the untemplated
     * path adds this same instance to the row's layout.
     */
    private val adView: PublisherAdView = PublisherAdView(application)
    private val logTag: String = DFPModule::class.java.simpleName
    private var nativeAd: NativeCustomTemplateAd? = null
    private var adUnitId: String? = null
    private var templateId: String? = null
    /**
     * Returned unchanged by getLayoutType; nothing in this class assigns it.
     */
    private var layoutType: Int = 13

    /**
     * Set only by the untemplated banner listener; while true, onBindViewHolder takes the adView
     * path even if nativeAd is also set.
     */
    private var adLoaded: Boolean = false
    /**
     * Assigned in updateAdContentWithoutTemplate before the coroutine that reads it is launched;
     * the template path never assigns it.
     */
    private lateinit var adListener: AdListener

    override fun createViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup): DFPViewHolder {
        val view = layoutInflater.inflate(R.layout.dfp_module_layout, parent, false)
        return DFPViewHolder(view)
    }

    /**
     * Customer titles and local titles are read as parallel lists. This returns the local title at
     * the index where "customer/folderid" matches. It returns "" when there is no match, when
     * either list is null, or when that entry is missing or null.
     */
    private fun lookupTitle(customer: String, folderid: String): String {
        // Built in the same form as the customer titles entries, e.g. customer "abc" and folder
        // "12" give "abc/12".
        val lokTitle = "$customer/$folderid"
        val customertitel = this.getModuleConfiguration()?.getCustomerTitles()
        val lokaletitler = this.getModuleConfiguration()?.getLocalTitles()
        if (customertitel != null && lokaletitler != null) {
            var index = 0
            for (k in customertitel) {
                if (k == lokTitle) {
                    // getOrNull covers lists of unequal length: a match at index 5 with only three
                    // local titles yields "".
                    return lokaletitler.getOrNull(index) ?: ""
                }
                index++
            }
        }
        return ""
    }

    private fun applyTitleStyle(title: TextView) {
        try {
            // Styling is skipped when the title is empty, so the view keeps its layout defaults.
            if (!title.text.isNullOrEmpty()) {
                title.setTextSize(getModuleConfiguration().getTitleTextSize())
                if (getModuleConfiguration().getTitleFont().isNotEmpty()) {
                    val fontView = LocalFonts()
                    fontView.applyFont(title.context, getModuleConfiguration().getTitleFont(), title)
                }

                // The cast throws if the parent supplies non-margin params; the catch below turns
                // that, and any size or font error, into a debug log.
                val params = title.getLayoutParams() as ViewGroup.MarginLayoutParams
                // Left, top and bottom margins come from the configuration, converted to pixels;
                // the existing right margin is kept.
                params.setMargins(unitDisplay.toPixels(getModuleConfiguration().getTitleMarginLeft()), unitDisplay.toPixels(getModuleConfiguration().getTitleMarginTop()), (title.getLayoutParams() as? ViewGroup.MarginLayoutParams)?.rightMargin
                        ?: 0, unitDisplay.toPixels(getModuleConfiguration().getTitleMarginBottom()))
                title.setLayoutParams(params)
            }
        } catch (e: Exception) {
            Logging.debug(this, "Parsing custom title error section module")
        }
    }

    private fun applyTitleColor(customArticleTitle: TextView?) {
        if (customArticleTitle == null) return
        try {
            // parseColor throws for malformed or unknown color strings; the catch keeps the
            // current text color and only logs.
            customArticleTitle.setTextColor(Color.parseColor(getModuleConfiguration().getTitleColor()))
        } catch (e: Exception) {
            Logging.debug(this, "Parsing error custom title color module called " + logTag)
        }
    }

    /**
     * Renders the stored template ad, preferring an image asset, then an HTML URL, then inline
     * HTML, and records the shown asset's name on the layout so a click can report it.
     */
    private fun showNativeAd(holder: DFPViewHolder) {
        val localAd = nativeAd
        holder.adLayout.setNativeAd(nativeAd)
        val isTablet = Screen.isTablet()
        val isLandscape = Screen.isLandscape()
        val orientation = if (isLandscape) "landscape" else "portrait"
        val device = if (isTablet) "tablet" else "phone"

        val keys = mutableListOf<String>()
        // Keys run from most to least specific: a phone in portrait tries "portrait_phone", then
        // "any_phone", then "any".
        keys.add("${orientation}_$device")
        keys.add("any_${if (isTablet) "tablet" else "phone"}")
        keys.add("any")

        var imageUri: Uri? = null

        for (key in keys) {
            val image = localAd?.getImage(key)
            if (image != null && image.uri != null) {
                // The asset name is set before the break, so it always names the key whose image
                // is displayed.
                holder.adLayout.setAssetName(key)
                imageUri = image.uri
                break
            }
        }

        val htmlUrl = localAd?.getText("html_url")?.toString()
        val htmlContent = localAd?.getText("html")?.toString()

        if (imageUri != null) {
            Logging.info(logTag, "** ad displaying image ad")
            holder.webView.visibility = View.GONE
            holder.headline.visibility = View.GONE
            // SIZE_ORIGINAL loads the image at its own pixel size, and DiskCacheStrategy.ALL
            // caches both source and transformed data on disk.
            Glide.with(holder.adImage.context).load(imageUri).apply(RequestOptions().override(Target.SIZE_ORIGINAL).diskCacheStrategy(DiskCacheStrategy.ALL)).into(holder.adImage)
        } else if (!TextUtils.isEmpty(htmlUrl)) {
            Logging.info(logTag, "** ad displaying html url")
            holder.adImage.visibility = View.GONE
            holder.headline.visibility = View.GONE
            holder.adLayout.setAssetName("html_url")
            holder.webView.loadUrl(htmlUrl)

        } else if (!TextUtils.isEmpty(htmlContent)) {
            Logging.info(logTag, "** ad displaying html")
            holder.adImage.visibility = View.GONE
            holder.headline.visibility = View.GONE
            holder.adLayout.setAssetName("html")
            holder.webView.loadData(htmlContent, "text/html", "UTF-8")
        }

        val headlineText = localAd?.getText("Headline")
        if (!TextUtils.isEmpty(headlineText)) {
            Logging.info(logTag, "** ad displaying headline")
            holder.headline.text = localAd?.getText("Headline")
        } else {
            // When the ad has no headline text the view is hidden, whichever content branch ran
            // above.
            holder.headline.visibility = View.GONE
        }

        // Runs on every bind that reaches this method, and the "SUCCESS" tag marks the layout as
        // filled.
        holder.adLayout.recordImpression()
        holder.adLayout.tag = "SUCCESS"
    }

    /**
     * Builds the loader, adds region targeting and the consent extra, then loads. A loaded ad goes
     * to onCustomTemplateAdLoaded, and load events go to a new listener from createAdListener.
     */
    private fun loadCustomTemplateAd(context: Context, unitId: String, templateId: String) {
        Logging.debug(this, "** fetch ad for $unitId for $templateId")
        // The trailing null registers no custom click listener; clicks are reported through
        // adLayout.click in onBindViewHolder.
        val adLoader = AdLoader.Builder(context, unitId)
                .forCustomTemplateAd(templateId, { nativeCustomTemplateAd -> onCustomTemplateAdLoaded(this, unitId, nativeCustomTemplateAd) }, null)
                .withAdListener(
                        createAdListener()
                )
                .withNativeAdOptions(NativeAdOptions.Builder()
                        .setReturnUrlsForImageAssets(true)
                        .build())
                .build()


        val adRequestBuilder = PublisherAdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
        // If there is no tab bar configuration, the safe-call chain is null and toString passes
        // the string "null" as the key.
        val selectedRegionId = UserConfig.getSelectedRegion(this.getTabbarItemConfiguration()?.getRegionKey().toString())
        val tabRegions: List<RegionItemConfiguration>? = this.getTabbarItemConfiguration()?.getRegions()
        var regions: MutableList<String> = mutableListOf()
        // The loop does not stop at a match, so when several entries match the selected region,
        // the last one's folders are used.
        tabRegions?.forEach {
            val entryRegion = it.getRegion()
            if (entryRegion != null && entryRegion.toInt() == selectedRegionId) {
                regions = it.getFolders() as MutableList<String>
            }
        }
        // Targeting needs a "customer/folderid" entry for the user's region
        val region = regions.firstOrNull()
        // -1 marks a missing region or a missing slash, and then no targeting is added. For
        // "abc/12" the slash is at 3, giving id "abc" and zone "12".
        val slash = region?.indexOf("/") ?: -1
        if (region != null && slash >= 0) {
            val segmentationId = region.substring(0, slash)
            val segmentationZone = region.substring(slash+1)
            val keyValues = HashMap<String, String>()
            keyValues.put("loktitel", lookupTitle(segmentationId, segmentationZone))
            addTargeting(adRequestBuilder, segmentationId, segmentationZone, keyValues)
        }

        // "npa" set to "1" in AdMob network extras is the SDK's flag for requesting
        // non-personalized ads.
        if (!AppPrefs.getInstance().isAdPersonalizationAllowed()) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }


        adLoader.loadAd(adRequestBuilder.build())
    }

    /**
     * Banner path for configurations without a template id; a successful load sets adLoaded and
     * calls update so the row is bound again with the banner.
     */
    private fun updateAdContentWithoutTemplate(adUnitID: String) {
        adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                L.w(logTag, "Failed to fetch ad for $adUnitID")
                // Failure leaves adLoaded false, so the next bind hides the layout unless a native
                // ad exists.
                adLoaded = false
            }

            override fun onAdLoaded() {
                L.w(logTag, "Ad fetched for $adUnitID")
                adLoaded = true
                update()
            }
        }

        // MEDIUM_RECTANGLE is 300x250. It is replaced only when both width and height are
        // configured, e.g. 320 and 50 give a 320x50 size.
        var adSize: AdSize = AdSize.MEDIUM_RECTANGLE
        if (getModuleConfiguration().getAdHeight() != null && getModuleConfiguration().getAdWidth() != null) {
            adSize = AdSize(getModuleConfiguration().getAdWidth()!!, getModuleConfiguration().getAdHeight()!!)
        }

        // The ad view is configured and loaded on the main thread, because this runs from the
        // suspend updateAdContent on whatever dispatcher called it.
        CoroutineScope(Dispatchers.Main).launch {
            // Reads the adUnitId field that updateAdContent set just before calling here, so it
            // holds the same value as adUnitID.
            adView.setAdUnitId(adUnitId)
            adView.adListener = adListener
            adView.setAdSizes(adSize)
            val adRequest = PublisherAdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
    }

    /**
     * Open so subclasses can change targeting. It adds customer, loktitel and folderid, then each
     * customer title paired with the local title at the same index, then every entry of
     * customKeyValues. loktitel is therefore added here with the customer value and again from
     * customKeyValues.
     */
    protected open fun addTargeting(builder: PublisherAdRequest.Builder,
                                    customer: String,
                                    folderId: String,
                                    customKeyValues: HashMap<String, String>) {
        val customertitel: List<String>? = getModuleConfiguration().getCustomerTitles()
        val lokaletitler: List<String>? = getModuleConfiguration().getLocalTitles()
        builder.addCustomTargeting("customer", customer)
        builder.addCustomTargeting("loktitel", customer)
        builder.addCustomTargeting("folderid", folderId)

        if (customertitel != null && lokaletitler != null) {
            val customerTitlesSize: Int = customertitel.size
            var i = 0
            while (i < customerTitlesSize) {
                // Pairs beyond the end of the local list are skipped, so four customer titles and
                // two local titles add two pairs.
                if (i < lokaletitler.size) {
                    builder.addCustomTargeting(customertitel[i], lokaletitler[i])
                }
                i++
            }
        }
        for (key in customKeyValues.keys) {
            builder.addCustomTargeting(key, customKeyValues[key])
        }
    }

    /**
     * Web view file and content access are turned off on every bind. The click listener is set
     * before the early return, so it exists even on a hidden layout.
     */
    override fun onBindViewHolder(viewHolder: DFPViewHolder, i: Int) {
        // Setup some features in the webview
        val settings = viewHolder.webView.settings
        settings.allowFileAccess = false
        viewHolder.webView.settings.allowContentAccess = false
        viewHolder.adLayout.setOnClickListener {
            trackClick(getModuleConfiguration().getTitle())
            viewHolder.adLayout.click(viewHolder.adLayout.assetName)
            // A fresh listener is created just to forward the click to onModuleClicked and log it.
            this.createAdListener()?.onAdClicked()}

        // With neither a native ad nor a loaded banner, the whole ad layout is hidden and
        // background and title styling are skipped.
        if (nativeAd == null && !adLoaded) {
            viewHolder.adLayout.visibility = View.GONE
            return
        }
        if (!getModuleConfiguration().getBackgroundColor().isNullOrEmpty()) {
            try {
                viewHolder.container.setBackgroundColor(Color.parseColor(getModuleConfiguration().getBackgroundColor()))
            } catch (ex: NumberFormatException) {
                Logging.debug(this, "Parsing color error publication module")
            }
        }
        if (getModuleConfiguration().getTitle() != null) {
            viewHolder.moduleTitle.text = getModuleConfiguration().getTitle()
            // The title is made visible only when non-empty; an empty title keeps its default
            // visibility but is still styled and colored.
            if (!getModuleConfiguration().getTitle().isNullOrEmpty()) {
                viewHolder.moduleTitle.visibility = View.VISIBLE
            }
            applyTitleStyle(viewHolder.moduleTitle)
            applyTitleColor(viewHolder.moduleTitle)
        }

        // The banner takes precedence: when adLoaded is true, the native ad's web view and
        // headline stay hidden even if nativeAd is set.
        if (adLoaded) {
            showAdViewWithoutTemplateId(viewHolder)
            viewHolder.adLayout.visibility = View.VISIBLE
            viewHolder.webView.visibility = View.GONE
            viewHolder.headline.visibility = View.GONE
        } else {
            viewHolder.adLayout.visibility = View.VISIBLE
            showNativeAd(viewHolder)
        }
    }

    /**
     * Posted to the main thread. If adView already has a parent from an earlier bind, addView
     * throws IllegalStateException, which is caught and logged, and the impression call after it
     * is skipped.
     */
    private fun showAdViewWithoutTemplateId(viewHolder: DFPViewHolder) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                viewHolder.adLayout.addView(adView)
                viewHolder.adLayout.recordImpression()
            } catch (e: IllegalStateException) {
                L.w(logTag, "IllegalStateException: $e")
            }
        }
    }


    override fun onViewAttached(holder: DFPViewHolder) {
    }

    override fun onViewDetached(holder: DFPViewHolder) {
    }

    override fun getLayoutType(): Int {
        return layoutType
    }

    /**
     * The ids are read again from the configuration on each call. A template id selects the custom
     * template path, its absence selects the banner path, and a missing ad unit id only logs.
     */
    override suspend fun updateAdContent() {
        adUnitId = getModuleConfiguration().getAdUnitId()
        templateId = getModuleConfiguration().getTemplateId()

        val fetchedTID = templateId
        val fetchedAID = adUnitId
        if (fetchedAID != null) {
            if (fetchedTID != null) {
                loadCustomTemplateAd(getContext(), fetchedAID, fetchedTID)
            } else {
                updateAdContentWithoutTemplate(fetchedAID)
            }
        } else {
            Logging.debug(this, "Make sure you have an ad unit id added $logTag")
        }
    }

    fun getContext() = applicationContext

    companion object {
        /**
         * Runs when the loader delivers a template ad. Using the same key order as showNativeAd,
         * it checks for an image, html_url, html or Headline. An ad with none of these is dropped
         * and the previous nativeAd stays. Otherwise the ad is stored, and the module is shown if
         * hidden or updated if visible.
         */
        private fun onCustomTemplateAdLoaded(module: DFPModule, unitId: String, nativeCustomTemplateAd: NativeCustomTemplateAd) {
            Logging.debug(module, "** custom template ad loaded for $unitId")
            val isTablet = Screen.isTablet()
            val isLandscape = Screen.isLandscape()
            val orientation = if (isLandscape) "landscape" else "portrait"
            val device = if (isTablet) "tablet" else "phone"

            val keys = mutableListOf<String>()
            keys.add("${orientation}_$device")
            keys.add("any_${if (isTablet) "tablet" else "phone"}")
            keys.add("any")

            var imageUri: Uri? = null
            for (key in keys) {
                val image = nativeCustomTemplateAd.getImage(key)
                if (image != null && image.uri != null) {
                    imageUri = image.uri
                    break
                }
            }

            val htmlUrl = nativeCustomTemplateAd.getText("html_url")?.toString()
            val htmlContent = nativeCustomTemplateAd.getText("html")?.toString()

            if (imageUri == null && TextUtils.isEmpty(htmlUrl) && TextUtils.isEmpty(htmlContent) && TextUtils.isEmpty(nativeCustomTemplateAd.getText("Headline"))) {
                Logging.debug(module, "** Ad loaded nothing to display")
            } else {
                module.nativeAd = nativeCustomTemplateAd

                // A detached module still keeps the stored ad, so a later bind can render it.
                if (!module.isDetached()) {
                    if (module.isHidden()) {
                        module.show()
                    } else {
                        module.update()
                    }
                }
                Logging.debug(module, "** Ad needs display")
            }
        }
    }

    /**
     * Returns a new listener on every call, although the return type is nullable. It logs load
     * events, turns error codes into readable reasons, and forwards opens and clicks to
     * onModuleOpened and onModuleClicked.
     */
    fun createAdListener(): AdListener? {
        // Any code not matched below is logged with its raw number.
        val failedReason: (Int) -> Unit = {
            when (it) {
                AdRequest.ERROR_CODE_INVALID_REQUEST -> {
                    Logging.info(logTag, "** The ad request was invalid; for instance, " + "the ad unit ID was incorrect.")
                }

                AdRequest.ERROR_CODE_NETWORK_ERROR -> {
                    Logging.info(logTag, "** The ad request was unsuccessful due to network " + "connectivity.")
                }
                AdRequest.ERROR_CODE_NO_FILL -> {
                    Logging.info(logTag, "** The ad request was successful, but no ad was returned due" + " to lack of ad inventory.")
                }
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                    Logging.info(
                            logTag,
                            "** Something happened internally; for instance, an " + "invalid response was received from the ad server."
                    )
                }
                else -> {
                    Logging.info(logTag, "** Error. Reason: $it")
                }
            }
        }

        return object : AdListener() {
            override fun onAdClosed() {
                Logging.info(logTag, "** Dfp ad closed")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Logging.info(logTag, "** DFPModule couldn't load Ad")
                failedReason.invoke(errorCode)

            }

            override fun onAdLeftApplication() {
                Logging.info(logTag, "** Dfp ad left app")
            }

            override fun onAdLoaded() {
                Logging.info(logTag, "** Dfp ad loaded")
            }

            override fun onAdOpened() {
                onModuleOpened()
                Logging.info(logTag, "** Dfp ad opened")
            }

            override fun onAdClicked() {
                onModuleClicked()
                Logging.info(logTag, "** Dfp ad clicked")
            }
        }
    }

}
