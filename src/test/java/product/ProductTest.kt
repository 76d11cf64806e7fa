/*
 * Robolectric tests drive the brochure and publication viewers and the WISWebDocumentActivity
 * document viewer against a local HTTP server, which serves one page image and one stylesheet and
 * answers 404 for any other path. Each test opens its viewer through brochureViewer, which goes
 * through the widget or kiosk builder, or through documentViewer, which starts the activity with a
 * document URL and an optional BrowserConfig. The tests then take the JavaScript bridge registered
 * as WeekliWebInterface from Robolectric's WebView shadow and call it. They check the URLs loaded,
 * the intents started, the toasts shown and the files written under filesDir. download() links the
 * bridge's downloadDocument to the javascript: callback it waits for.
 */
package product

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import com.velrotor.reader.R
import de.weekli.weekliwebwidgets.activities.WISWebDocumentActivity
import de.weekli.weekliwebwidgets.services.`WISDefinitions$ProductType`
import document.BrowserConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import webviewer.DocumentBrowser
import webviewer.ProductWebView
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ProductTest {
    /**
     * Paths the server answers with 200 and this text as body; the download tests read these texts
     * back from the saved files, so page1.jpg must end up containing PAGE.
     */
    private val files = mapOf("/p/page1.jpg" to "PAGE", "/r/style.css" to "CSS")
    /**
     * Port 0 lets the system pick a free port, read back in base; JUnit builds a new instance per
     * test method, so each test gets its own server.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val body = files[ex.requestURI.path]?.toByteArray()
            // A length of -1 sends the headers with no body, so a 404 carries no content; for a
            // hit the exact byte count is declared before writing.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    /**
     * stop(0) returns without waiting for open exchanges, so the port is released right after each
     * test.
     */
    @After
    fun stop() = server.stop(0)

    private fun brochureViewer(mode: Int, key: String?, slot: String?, region: String?): Pair<FragmentActivity, WebView> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val webView = WebView(activity)
        // Mode 1 picks the widget builder and any other mode the kiosk builder; the api key is
        // "api" whenever a key is given and null otherwise, so one argument sets both.
        val product = BrochureProduct.create()
        (if (mode == 1) product.newWidgetBuilder() else product.newKioskBuilder())
            .withActivity(activity).withWebView(webView).withKey(key).withApiKey(key?.let { "api" })
            .withSlot(slot).withRegion(region).open()
        return activity to webView
    }

    /**
     * setup() takes the activity through create, start and resume, so by the time this returns its
     * WebView has already been told to load brochureUrlTag.
     */
    private fun documentViewer(conf: BrowserConfig? = null): WISWebDocumentActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WISWebDocumentActivity::class.java)
            .putExtra("brochureUrlTag", "$base/doc").putExtra("documentBrowserConf", conf)
        return Robolectric.buildActivity(WISWebDocumentActivity::class.java, intent).setup().get()
    }

    /**
     * Builds the JSON text downloadDocument takes: one page fetched from the given URL and saved
     * as page1.jpg, one stylesheet from the server, and html that ends up in index.html.
     */
    private fun token(id: Int, page: String) = JSONObject().put("id", id).put("title", "Tilbud $id")
        .put("validFrom", "2024-01-01").put("validTo", "2024-01-07").put("onlineTo", "2024-01-07")
        .put("numberOfPages", 1).put("distributorName", "Butik").put("coverImageURL", page)
        .put("html", "<html>$id</html>")
        .put("pages", JSONArray().put(JSONObject().put("page", 1).put("url", page).put("fileName", "page1.jpg")))
        .put("resources", JSONArray().put(JSONObject().put("url", "$base/r/style.css").put("fileName", "style.css")))
        .toString()

    /** Asks the viewer page's bridge to download, then waits for the page to hear the result. */
    private fun download(activity: WISWebDocumentActivity, id: Int, page: String): String {
        val webView = activity.findViewById<WebView>(R.id.document_web_view)
        val bridge = shadowOf(webView).getJavascriptInterface("WeekliWebInterface") as DocumentBrowser.DocumentBridge
        bridge.downloadDocument(token(id, page), 1)
        val end = System.currentTimeMillis() + 10000
        // Waits for the javascript: call that reports this id; \b stops id 4 from matching a call
        // for 42, because the 4 there is followed by the digit 2.
        while (shadowOf(webView).lastLoadedUrl?.contains(Regex("Download(WithError)?\\($id\\b")) != true) {
            // After the 10-second deadline this fails with an IllegalStateException instead of
            // hanging the test.
            check(System.currentTimeMillis() < end) { "no download result" }
            Thread.sleep(10)
            // Robolectric runs tasks posted to the main looper only when the test idles it, so the
            // result cannot reach the page without this step.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return shadowOf(webView).lastLoadedUrl
    }

    @Test
    fun viewerUrlComesFromServicesFileAndNeedsSlotAndModeOneRegion() {
        // The builder arguments land in the URL as follows: region=r1 from withRegion, slot=k from
        // withKey, key=api from withApiKey, and the slot text config=x appended as it is.
        assertEquals("http://127.0.0.1:18474/brochure/widget?region=r1&slot=k&key=api&config=x",
            shadowOf(brochureViewer(1, "k", "config=x", "r1").second).lastLoadedUrl)
        // In the kiosk path a null region still appears as region=null, and with no key neither
        // slot nor key parameters are added.
        assertEquals("http://127.0.0.1:18474/brochure/kiosk?region=null&embedded=1",
            shadowOf(brochureViewer(2, null, "embedded=1", null).second).lastLoadedUrl)
        // Without a slot, or in mode 1 without a region, nothing is loaded at all.
        assertNull(shadowOf(brochureViewer(1, "k", null, "r1").second).lastLoadedUrl)
        assertNull(shadowOf(brochureViewer(1, "k", "config=x", null).second).lastLoadedUrl)
    }

    @Test
    fun viewerBridgeOpensBrowsersDocumentViewerAndCloses() {
        val (activity, webView) = brochureViewer(1, "k", "config=x", "r1")
        // The brochure viewer registers a different bridge class under the same WeekliWebInterface
        // name that the document viewer uses.
        val bridge = shadowOf(webView).getJavascriptInterface("WeekliWebInterface") as ProductWebView.BrochureBridge
        bridge.openExternalWebBrowser("$base/ext")
        var next = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals("$base/ext", next.dataString)
        // The external browser gets a plain ACTION_VIEW intent, while the internal one opened next
        // carries a Custom Tabs session extra.
        assertFalse(next.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        bridge.openInternalWebBrowser("$base/int")
        next = shadowOf(activity).nextStartedActivity
        assertEquals("$base/int", next.dataString)
        assertTrue(next.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        // The arguments reach the started WISWebDocumentActivity as its brochureUrlTag,
        // identifierTag and productTypeTag extras.
        bridge.openDocumentViewer("$base/doc", 7, 1)
        next = shadowOf(activity).nextStartedActivity
        assertEquals(WISWebDocumentActivity::class.java.name, next.component!!.className)
        assertEquals("$base/doc", next.getStringExtra("brochureUrlTag"))
        assertEquals(7, next.getIntExtra("identifierTag", 0))
        assertEquals(1, next.getIntExtra("productTypeTag", 0))
        bridge.closeDocumentViewer()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksToOtherSitesLeaveTheViewersForTheBrowser() {
        val document = documentViewer()
        val brochure = brochureViewer(1, "k", "config=x", "r1")
        for ((activity, webView) in listOf(document to document.findViewById<WebView>(R.id.document_web_view), brochure)) {
            val client = shadowOf(webView).webViewClient
            // A path below the page's own address, such as $base/doc/2 for the document viewer,
            // stays in the WebView.
            assertFalse(client.shouldOverrideUrlLoading(webView, shadowOf(webView).lastLoadedUrl.substringBefore("?") + "/2"))
            // Another host is taken out of the WebView and handed to the browser as an ACTION_VIEW
            // intent; only the intent is checked, and nothing is fetched from that address.
            assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:1/other"))
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, next.action)
            assertEquals("http://localhost:1/other", next.dataString)
        }
    }

    @Test
    fun publicationViewerBridgeReachesItsCallback() {
        val webView = WebView(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())
        val calls = mutableListOf<String>()
        ProductWebView.create().setProductType(`WISDefinitions$ProductType`.WISProductTypePublication)
            .setWebView(webView).setUrl("$base/publication")
            .setPublicationCallback(object : ProductWebView.PublicationCallback {
                override fun onOpenExternal(url: String) { calls += "external $url" }
                override fun onOpenInternal(url: String) { calls += "internal $url" }
                override fun onOpenDocument(url: String, productId: Int, productType: Int) { calls += "document $url $productId $productType" }
                override fun onClose() { calls += "close" }
            }).load()
        val bridge = shadowOf(webView).getJavascriptInterface("WeekliWebInterface") as ProductWebView.PublicationBridge
        bridge.openDocumentViewer("$base/doc", 7, 2)
        bridge.closeDocumentViewer()
        // Only the two bridge calls made show up, in order, with their arguments passed through
        // unchanged.
        assertEquals(listOf("document $base/doc 7 2", "close"), calls)
    }

    @Test
    fun documentViewerDownloadsBrochureAndHandsItBackOffline() {
        val activity = documentViewer()
        val webView = activity.findViewById<WebView>(R.id.document_web_view)
        assertEquals("$base/doc", shadowOf(webView).lastLoadedUrl)
        assertEquals("javascript:WeekliWebInterface.documentDidFinishDownload(42)", download(activity, 42, "$base/p/page1.jpg"))
        // Everything for one brochure goes under weekli/brochure/<id>: the html as index.html, and
        // pages and resources under Pages and Resources, each named by its fileName.
        val dir = File(activity.filesDir, "weekli/brochure/42")
        assertEquals("<html>42</html>", File(dir, "index.html").readText())
        assertEquals("PAGE", File(dir, "Pages/page1.jpg").readText())
        assertEquals("CSS", File(dir, "Resources/style.css").readText())
        assertEquals(activity.getString(R.string.document_download_finished), ShadowToast.getTextOfLatestToast())

        val bridge = shadowOf(webView).getJavascriptInterface("WeekliWebInterface") as DocumentBrowser.DocumentBridge
        // The lookup answers through the main looper, which is why the looper is idled before the
        // loaded URL is read.
        bridge.offlineDocumentForIdentifier(42, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(webView).lastLoadedUrl
        val prefix = "javascript:WeekliWebInterface.setOfflineDocumentForIdentifier("
        assertTrue(js, js.startsWith(prefix) && js.endsWith(", 42)"))
        // The stored JSON is the first argument and the id the last, so stripping both ends leaves
        // text that parses.
        val offline = JSONObject(js.removePrefix(prefix).removeSuffix(", 42)"))
        assertEquals("Tilbud 42", offline.getString("title"))
        assertEquals("page1.jpg", offline.getJSONArray("pages").getJSONObject(0).getString("fileName"))
        bridge.closeBrochureViewer()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedDownloadsRemoveTheBrochureAndTellThePage() {
        val activity = documentViewer()
        // A page the server answers with 404 leads to the error callback, with the localized error
        // text in single quotes after the id.
        assertEquals("javascript:WeekliWebInterface.documentDidFinishDownloadWithError(43,'" +
            activity.getString(R.string.document_download_error) + "')", download(activity, 43, "$base/p/missing.jpg"))
        assertEquals(activity.getString(R.string.document_download_error), ShadowToast.getTextOfLatestToast())
        // The partly written folder is removed, and the offline lookup at the end then answers
        // null for this id.
        assertFalse(File(activity.filesDir, "weekli/brochure/43").exists())

        // Binding port 0 and closing the socket straight away gives a port that most likely has no
        // listener, so the connection itself fails instead of returning a status.
        val port = ServerSocket(0).use { it.localPort }
        download(activity, 44, "http://127.0.0.1:$port/p/page1.jpg")
        // A failed connection shows document_download_failed, a different toast from the one for a
        // 404.
        assertEquals(activity.getString(R.string.document_download_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(File(activity.filesDir, "weekli/brochure/44").exists())
        val webView = activity.findViewById<WebView>(R.id.document_web_view)
        (shadowOf(webView).getJavascriptInterface("WeekliWebInterface") as DocumentBrowser.DocumentBridge)
            .offlineDocumentForIdentifier(43, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("javascript:WeekliWebInterface.setOfflineDocumentForIdentifier(null, 43)", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pageErrorShowsErrorView() {
        // The fourth BrowserConfig argument is the text that the error view shows.
        val activity = documentViewer(BrowserConfig(null, null, null, "Kan ikke vises"))
        val webView = activity.findViewById<WebView>(R.id.document_web_view)
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "offline", "$base/doc")
        // A load error for the page's own URL hides the WebView and shows the error layout in its
        // place.
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.document_error_layout).visibility)
        assertEquals("Kan ikke vises", activity.findViewById<TextView>(R.id.document_error_text).text.toString())
    }

    @Test
    fun storedBrochureOpensOffline() {
        val activity = documentViewer()
        download(activity, 45, "$base/p/page1.jpg")
        val stored = WebView(activity)
        BrochureProduct.create().openBrochure(activity, stored, 45)
        // A stored brochure opens from its index.html as a file URL built from filesDir and the
        // same folder the download wrote.
        assertEquals("file:///${activity.filesDir.path}/weekli/brochure/45/index.html", shadowOf(stored).lastLoadedUrl)
        val unknown = WebView(activity)
        BrochureProduct.create().openBrochure(activity, unknown, 46)
        // For an id with no stored folder, openBrochure loads nothing.
        assertNull(shadowOf(unknown).lastLoadedUrl)
    }
}
