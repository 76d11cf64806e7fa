/*
 * Sends reader analytics to a Snowplow collector as self-describing events. Each track method
 * fills a fresh map with event fields, mostly only when its catalog and related arguments are
 * non-null. It then hands the map to trackEvent, which adds app, client, version and user id
 * fields, puts the same user id on the tracker subject and sends one event under the configured
 * schema. The tracker is built while this object initializes, which reads Context and AppResources
 * from ContextHolder, so ContextHolder must already hold them when the object is first touched.
 */
package com.velrotor.reader.snowplow

import androidx.annotation.Keep

import com.snowplowanalytics.snowplow.Snowplow
import com.snowplowanalytics.snowplow.controller.TrackerController
import com.snowplowanalytics.snowplow.event.SelfDescribing
import com.snowplowanalytics.snowplow.network.HttpMethod
import com.snowplowanalytics.snowplow.payload.SelfDescribingJson
import com.velrotor.reader.base.ContextHolder
import com.velrotor.reader.base.R as BaseR
import com.velrotor.reader.base.database.DatabaseHelper
import com.velrotor.reader.base.model.Article
import com.velrotor.reader.base.model.Catalog
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.model.Section
import com.velrotor.reader.base.model.room.PodcastEpisode
import com.velrotor.reader.base.preferences.ConsentPreferences
import com.velrotor.reader.base.tracking.AbstractTracker
import com.velrotor.reader.base.utils.User

@Keep
object SnowplowTracker : AbstractTracker() {

    /**
     * Both delegates resolve on first read, and the tracker initializer below is that first read,
     * so they resolve as soon as the object initializes.
     */
    private val resources by lazy(ResourcesProvider)
    private val context by lazy(ContextProvider)

    /**
     * trackEvent overwrites this with the package name before every event, so the initial value is
     * never sent.
     */
    private var appId: String = "epaper"
    /**
     * Created once with namespace and endpoint from resources and sends by HTTP POST; because it
     * is a var it can be replaced, and trackEvent uses whichever instance is current.
     */
    var tracker: TrackerController =
        Snowplow.createTracker(context, resources.getString(R.string.snowplow_namespace), resources.getString(R.string.snowplow_endpoint), HttpMethod.POST)

    /**
     * Returns this same object through InstanceProvider and gives Java callers a static getter.
     */
    @JvmStatic
    val instance: SnowplowTracker by lazy(InstanceProvider)

    /**
     * Returns the first section whose inclusive page range contains pageNumber; a null catalog or
     * page -1 skips the lookup. With ranges 1..4 and 5..8, page 6 gives the second section and
     * page 9 gives null.
     */
    private fun getSection(catalog: Catalog?, pageNumber: Int): Section? {
        if (catalog != null && pageNumber != -1) {
            return DatabaseHelper.getDatabaseHelper().getSections(catalog).find {
                pageNumber in it.getFirstPage()..it.getLastPage()
            }
        }
        return null
    }

    /**
     * The caller's map gains the common fields here, so an empty map still produces an event
     * carrying only these fields.
     */
    private fun trackEvent(eventData: MutableMap<String, Any?>) {
        appId = ContextHolder.getInstance().context.packageName
        eventData["app_id"] = appId
        // Each common value goes through truncate, so null or blank values become "N/A" and long
        // ones are cut to 36 characters.
        eventData["vl_value_app_id"] = resources.getAppId().truncate()
        eventData["vl_value_client"] = User.getClient().truncate()
        eventData["vl_value_version"] = resources.getVersionString().truncate()

        // The user id is only sent with targeting consent or when the app configuration allows it
        val gdprEnabled = ConsentPreferences.getInstance().hasConsent("targeting") ||
            (resources.getBoolean(BaseR.bool.snowplow_send_user_id) && !resources.getBoolean(BaseR.bool.snowplow_hide_user_id))

        // Outside the consent-or-config path, the real id is sent only when send-by-default is on
        // and both send_user_id and hide_user_id are off. For example, no consent with
        // send_user_id false, hide false and default true gives the truncated real id, while hide
        // true gives the fixed constant.
        val userId = if (gdprEnabled) {
            getUserId().truncate()
        } else {
            if (resources.getBoolean(BaseR.bool.snowplow_send_user_id_by_default)) {
                if (!resources.getBoolean(BaseR.bool.snowplow_send_user_id) && !resources.getBoolean(BaseR.bool.snowplow_hide_user_id)) {
                    getUserId().truncate()
                } else {
                    "000000-0000-000000-0000-000000"
                }
            } else {
                "000000-0000-000000-0000-000000"
            }
        }

        eventData["vl_value_user_id"] = userId
        // The subject's userId is set to the same value as the payload field, whether it is the
        // real id or the constant.
        tracker.subject.userId = userId

        val postEvent = SelfDescribing(
            SelfDescribingJson(
                resources.getString(R.string.snowplow_schema),
                eventData
            )
        )
        tracker.track(postEvent)
    }

    /**
     * Download fields are added only for a non-null catalog, with the authentication type cut to
     * 50 characters; folder id and catalog id go in untruncated.
     */
    override fun trackDownload(catalog: Catalog?, authenticationType: String?, isSuccess: Boolean) {
        val trackData = HashMap<String, Any?>()
        catalog?.let {
            trackData["vl_value_publication_customer"] = it.getCustomer().truncate()
            trackData["vl_value_publication_folder_id"] = it.getFolderId()
            trackData["vl_value_publication_id"] = it.getCatalogId()
            trackData["vl_value_download_authentication_type"] = authenticationType.truncate(50)
            trackData["vl_value_publication_title"] = it.getTitle().truncate()
            trackData["vl_value_publication_date"] = it.getDate().truncate()
        }
        trackEvent(trackData)
    }

    /**
     * Narrated-article fields are filled only when both catalog and article are non-null;
     * otherwise only the common fields are sent.
     */
    override fun trackEndOfNarratedArticle(
        totalLengthInSeconds: Long?,
        startedFrom: String?,
        duration: Long,
        article: Article?,
        catalog: Catalog?,
        audioType: AbstractTracker.AudioArticleType?
    ) {
        val trackData = HashMap<String, Any?>()
        catalog?.let { catalog ->
            article?.let { article ->
                trackData["vl_value_publication_customer"] = catalog.getCustomer().truncate()
                trackData["vl_value_publication_folder_id"] = catalog.getFolderId().truncate()
                trackData["vl_value_publication_id"] = catalog.getCatalogId()
                trackData["vl_value_publication_title"] = catalog.getTitle().truncate()
                trackData["vl_value_page_number"] = article.getPageNumber()
                trackData["vl_value_article_title"] = article.getTitle()
                trackData["vl_value_article_category"] = article.getCategory()
                trackData["vl_value_article_external_id"] = article.getExternalId()
                trackData["vl_value_audio_source"] = startedFrom ?: ""
                // A null total length is sent as the text "N/A", so this field can hold either a
                // number or a string.
                trackData["vl_value_audio_length"] = totalLengthInSeconds ?: "N/A"
                trackData["vl_value_duration"] = duration
            }
        }
        trackEvent(trackData)
    }

    /**
     * Every podcast field is always added; only the author can be missing, and it falls back to
     * "N/A".
     */
    override fun trackEndOfPodcastEpisode(
        totalLengthInSeconds: Long,
        startedFrom: String,
        duration: Long,
        episode: PodcastEpisode,
        podcastChannelName: String
    ) {
        val trackData = HashMap<String, Any?>()
        trackData["vl_value_podcast_title"] = episode.getTitle()
        trackData["vl_value_podcast_channel"] = podcastChannelName
        trackData["vl_value_podcast_length"] = totalLengthInSeconds
        trackData["vl_value_podcast_author"] = episode.getAuthor() ?: "N/A"
        trackData["vl_value_podcast_source"] = startedFrom
        trackData["vl_value_duration"] = duration

        trackEvent(trackData)
    }

    override fun trackEngagementStop(
        source: String?,
        catalog: Catalog?,
        article: Article?,
        method: AbstractTracker.ZoomMethod?,
        duration: Long
    ) {
        val trackData = HashMap<String, Any?>()
        // A null article looks up page 0 instead of skipping, because getSection skips only -1;
        // when no range contains the page, the section number falls back to 0.
        val section = getSection(catalog, article?.getPageNumber() ?: 0)
        val sectionNumber: Int = section?.getNumber() ?: 0

        catalog?.let { catalog ->
            article?.let { article ->
                trackData["vl_value_publication_customer"] = catalog.getCustomer().truncate()
                trackData["vl_value_publication_folder_id"] = catalog.getFolderId().truncate()
                trackData["vl_value_publication_id"] = catalog.getCatalogId()
                trackData["vl_value_publication_title"] = catalog.getTitle().truncate()
                trackData["vl_value_page_number"] = article.getPageNumber()
                trackData["vl_value_article_title"] = article.getTitle()
                trackData["vl_value_article_category"] = article.getCategory()
                trackData["vl_value_article_external_id"] = article.getExternalId()
                trackData["vl_value_article_source"] = source ?: ""
                // A missing method or method value gives "N/A"; a present value is truncated to 36
                // characters.
                trackData["vl_value_article_method"] = method?.getValue()?.truncate() ?: "N/A"
                trackData["vl_value_section_number"] = sectionNumber
                trackData["vl_value_duration"] = duration
            }
        }

        trackEvent(trackData)
    }

    override fun trackPage(catalog: Catalog?, section: Section?, pageNumber: Int) {
        val trackData = HashMap<String, Any?>()
        // Without a matching section the number stays null and is left out of the map, while the
        // name becomes "N/A" through truncate.
        val sectionNumber: Int? = getSection(catalog, pageNumber)?.getNumber()
        val sectionName = getSection(catalog, pageNumber)?.getName().truncate()

        catalog?.let {
            trackData["vl_value_publication_customer"] = it.getCustomer().truncate()
            trackData["vl_value_publication_folder_id"] = it.getFolderId()
            trackData["vl_value_publication_id"] = it.getCatalogId()
            trackData["vl_value_publication_title"] = it.getTitle().truncate()
            trackData["vl_value_page_number"] = pageNumber
            trackData["vl_value_section_name"] = sectionName
            sectionNumber?.let { section ->
                trackData["vl_value_section_number"] = section
            }
        }

        trackEvent(trackData)
    }

    override fun trackPublicationOpening(catalog: Catalog?, source: String?) {
        val trackData = HashMap<String, Any?>()
        // Fields are added only when both catalog and source are non-null; the source is sent
        // untruncated.
        catalog?.let { catalog ->
            source?.let { source ->
                trackData["vl_value_publication_customer"] = catalog.getCustomer().truncate()
                trackData["vl_value_publication_folder_id"] = catalog.getFolderId().truncate()
                trackData["vl_value_publication_id"] = catalog.getCatalogId()
                trackData["vl_value_publication_title"] = catalog.getTitle().truncate()
                trackData["vl_value_publication_source"] = source
            }
        }

        trackEvent(trackData)
    }

    /**
     * Click holds isEnabled as a Boolean, unless a provisional item is given, in which case its
     * title replaces it.
     */
    override fun trackRegistration(provisionalItem: ProvisionalKt.ProvisionalItem?, isEnabled: Boolean) {
        val trackData = HashMap<String, Any?>()
        trackData["Click"] = isEnabled

        provisionalItem?.let {
            trackData["Click"] = it.title
        }

        trackEvent(trackData)
    }
}
