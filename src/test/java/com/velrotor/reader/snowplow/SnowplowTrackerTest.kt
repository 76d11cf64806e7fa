/*
 * Checks that SnowplowTracker events reach a local HTTP collector listening on the port of the
 * configured snowplow_endpoint. The collector parses each request body as JSON, adds the HTTP
 * method and queues the result. next() waits for one queued event, and data() first checks the
 * envelope and the app, client, version and user fields before returning the "data" object. Events
 * are read back in the order they were tracked, so the order of track calls must match the order
 * of the data() blocks.
 */
package com.velrotor.reader.snowplow

import android.content.Context
import com.sun.net.httpserver.HttpServer
import com.velrotor.reader.base.ContextHolder
import com.velrotor.reader.base.database.DatabaseHelper
import com.velrotor.reader.base.model.Article
import com.velrotor.reader.base.model.Catalog
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.model.room.PodcastEpisode
import com.velrotor.reader.base.tracking.AbstractTracker
import com.velrotor.reader.base.utils.User
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SnowplowTrackerTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Entries are added on the server's handler thread; next() blocks on this queue from the test
     * thread.
     */
    private val received = LinkedBlockingQueue<JSONObject>()
    private lateinit var collector: HttpServer

    @Before
    fun startCollector() {
        // Only the port of the endpoint is used. The context registered on "/" matches any path
        // the tracker posts to.
        val port = URI(context.getString(R.string.snowplow_endpoint)).port
        // Binds to loopback only. A backlog of 0 leaves the queue length to the system default.
        collector = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        collector.createContext("/") { exchange ->
            received.add(JSONObject(exchange.requestBody.readBytes().decodeToString()).put("method", exchange.requestMethod))
            // A length of -1 sends a 200 with no body, whatever the request was.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        collector.start()
    }

    @After
    fun stopCollector() = collector.stop(0)

    /**
     * Turns a ten-second wait with nothing received into an AssertionError, rather than a null
     * dereference inside the assertions.
     */
    private fun next(): JSONObject = received.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("nothing reached the collector")

    /** The next event's data, after checking what every event carries. */
    private fun data(): JSONObject {
        val event = next()
        assertEquals("POST", event.getString("method"))
        assertEquals(context.getString(R.string.snowplow_namespace), event.getString("namespace"))
        assertEquals(context.getString(R.string.snowplow_schema), event.getString("schema"))
        val data = event.getJSONObject("data")
        val resources = ContextHolder.getInstance().appResources
        assertEquals(context.packageName, data.getString("app_id"))
        assertEquals(resources.getAppId().truncate(), data.getString("vl_value_app_id"))
        assertEquals(User.getClient(), data.getString("vl_value_client"))
        assertEquals(resources.getVersionString().truncate(), data.getString("vl_value_version"))
        // The user id inside the event data must equal the envelope's user_id, whichever id the
        // consent state selected.
        assertEquals(event.getString("user_id"), data.getString("vl_value_user_id"))
        return data
    }

    @Test
    fun eachEventReachesTheCollectorWithItsFields() {
        val db = DatabaseHelper.getDatabaseHelper().writableDatabase
        // The assertions expect catalog 7's page 3 to resolve to section 1 "Front" and page 6 to
        // section 2. Each row therefore reads as catalog id, section number, name and first and
        // last page. The catalog 8 row must never match.
        for (row in listOf(arrayOf(7, 1, "Front", 1, 4), arrayOf(7, 2, "Sport", 5, 12), arrayOf(8, 0, "Other", 1, 20))) {
            db.execSQL("INSERT INTO sections VALUES (?, ?, ?, ?, ?)", row)
        }
        // The 40-character title is expected back cut to 36 characters, and the blank last
        // argument is expected as "N/A".
        val catalog = Catalog("Customer", "folder", 7, "x".repeat(40), " ")
        val article = Article(6, "Headline", "News", "ext-1")
        with(SnowplowTracker.instance) {
            // The 60-character authentication type is expected back cut to 50 characters.
            trackDownload(catalog, "a".repeat(60), true)
            trackEndOfNarratedArticle(null, "player", 90, article, catalog, AbstractTracker.AudioArticleType.TEXT_TO_SPEECH)
            trackEndOfPodcastEpisode(1200, "list", 300, PodcastEpisode("Episode", null), "Channel")
            trackEngagementStop("page", catalog, article, AbstractTracker.ZoomMethod.PINCH, 42)
            trackPage(catalog, null, 3)
            trackPublicationOpening(catalog, "kiosk")
            trackRegistration(ProvisionalKt.ProvisionalItem("Newsletter"), true)
        }
        // Each data() call consumes the next event: download, narrated article, podcast,
        // engagement stop, page, publication opening, then registration.
        data().run {
            assertEquals("a".repeat(50), getString("vl_value_download_authentication_type"))
            assertEquals("x".repeat(36), getString("vl_value_publication_title"))
            assertEquals("N/A", getString("vl_value_publication_date"))
            assertEquals(7, getInt("vl_value_publication_id"))
            assertEquals("Customer", getString("vl_value_publication_customer"))
        }
        data().run {
            // The null first argument to trackEndOfNarratedArticle is reported as "N/A". The page
            // number is the article's first constructor value, 6.
            assertEquals("N/A", getString("vl_value_audio_length"))
            assertEquals("Headline", getString("vl_value_article_title"))
            assertEquals(6, getInt("vl_value_page_number"))
            assertEquals("player", getString("vl_value_audio_source"))
            assertEquals(90, getLong("vl_value_duration"))
        }
        data().run {
            assertEquals("Episode", getString("vl_value_podcast_title"))
            // The episode's null second value is reported as "N/A" for the author.
            assertEquals("N/A", getString("vl_value_podcast_author"))
            assertEquals(1200, getLong("vl_value_podcast_length"))
            assertEquals("Channel", getString("vl_value_podcast_channel"))
        }
        data().run {
            // Article page 6 of catalog 7 falls in the row spanning pages 5 to 12, which gives
            // section 2.
            assertEquals(2, getInt("vl_value_section_number"))
            assertEquals("pinch", getString("vl_value_article_method"))
            assertEquals("ext-1", getString("vl_value_article_external_id"))
            assertEquals(42, getLong("vl_value_duration"))
        }
        data().run {
            assertEquals("Front", getString("vl_value_section_name"))
            assertEquals(1, getInt("vl_value_section_number"))
            assertEquals(3, getInt("vl_value_page_number"))
        }
        assertEquals("kiosk", data().getString("vl_value_publication_source"))
        // The registration item's title is sent under the key "Click".
        assertEquals("Newsletter", data().getString("Click"))
    }

    @Test
    fun realUserIdIsSentOnlyWithTargetingConsent() {
        SnowplowTracker.instance.trackRegistration(null, false)
        // Without the targeting flag, user_id is this fixed value rather than User.getUserId().
        assertEquals("000000-0000-000000-0000-000000", next().getString("user_id"))

        // Writes the targeting flag to the consent_preferences file. From then on, events carry
        // the real user id.
        context.getSharedPreferences("consent_preferences", Context.MODE_PRIVATE).edit().putBoolean("targeting", true).commit()
        SnowplowTracker.instance.trackRegistration(null, false)
        assertEquals(User.getUserId(), next().getString("user_id"))
    }
}
