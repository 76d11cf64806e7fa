/*
 * Contract for analytics trackers: subclasses implement one method per download, reading,
 * listening, engagement and registration event, and receive the model objects involved. getUserId
 * is shared and comes from User, which creates and stores an id on first use.
 */
package com.velrotor.reader.base.tracking

import com.velrotor.reader.base.model.Article
import com.velrotor.reader.base.model.Catalog
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.model.Section
import com.velrotor.reader.base.model.room.PodcastEpisode
import com.velrotor.reader.base.utils.User

/** The reading events an analytics tracker reports. */
abstract class AbstractTracker {

    enum class AudioArticleType { TEXT_TO_SPEECH, RECORDED }

    enum class ZoomMethod(private val value: String) {
        /**
         * getValue gives each method's label, for example DOUBLE_TAP gives "double tap".
         */
        TAP("tap"), DOUBLE_TAP("double tap"), PINCH("pinch");

        fun getValue(): String = value
    }

    fun getUserId(): String = User.getUserId()

    abstract fun trackDownload(catalog: Catalog?, authenticationType: String?, isSuccess: Boolean)

    /**
     * Here the total length and most arguments are nullable. The podcast variant below requires
     * every argument to be non-null.
     */
    abstract fun trackEndOfNarratedArticle(
        totalLengthInSeconds: Long?,
        startedFrom: String?,
        duration: Long,
        article: Article?,
        catalog: Catalog?,
        audioType: AudioArticleType?
    )

    abstract fun trackEndOfPodcastEpisode(
        totalLengthInSeconds: Long,
        startedFrom: String,
        duration: Long,
        episode: PodcastEpisode,
        podcastChannelName: String
    )

    abstract fun trackEngagementStop(source: String?, catalog: Catalog?, article: Article?, method: ZoomMethod?, duration: Long)

    abstract fun trackPage(catalog: Catalog?, section: Section?, pageNumber: Int)

    abstract fun trackPublicationOpening(catalog: Catalog?, source: String?)

    abstract fun trackRegistration(provisionalItem: ProvisionalKt.ProvisionalItem?, isEnabled: Boolean)
}
