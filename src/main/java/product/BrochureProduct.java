/*
 * Shows brochures in two ways: a brochure already saved on the device opens in a DocumentBrowser,
 * and the remote viewer page loads in a ProductWebView through a builder. open() checks the
 * builder's inputs, loads the brochure service settings from the app assets, builds the viewer
 * URL, and wires the web view's callbacks to a browser, a custom tab, finishing the activity, or
 * the native viewer. create() must come first because it sets the static product type that
 * openBrochure reads.
 */
package product;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import de.weekli.weekliwebwidgets.services.WISDefinitions$ProductType;

import document.BrowserConfig;
import webviewer.DocumentBrowser;
import webviewer.ProductWebView;

import java.util.HashMap;

public class BrochureProduct {
    /**
     * Static, so every instance shares it, and only create() sets it. Inside BrochureBuilder the
     * name productType means the field inherited from ProductHelper instead.
     */
    private static WISDefinitions$ProductType productType;

    public static BrochureProduct create() {
        productType = WISDefinitions$ProductType.WISProductTypeBrochure;
        return new BrochureProduct();
    }

    /**
     * Looks the id up in the stored brochure index and shows that brochure's local index.html. An
     * id that is not in the index does nothing.
     */
    public void openBrochure(FragmentActivity activity, WebView webView, int id) {
        HashMap<Integer, Object> index = ProductHelper.loadProductIndex(activity, productType);
        Brochure brochure = (Brochure) index.get(id);
        if(brochure == null)
            return;

        DocumentBrowser.create()
                .setActivity(activity)
                .setWebView(webView)
                .setUrl(brochure.getIndexUrl())
                .load();
    }

    /**
     * Only mode 1, the widget builder, requires a region in open(). Mode 2, the kiosk builder,
     * accepts a null region.
     */
    public BrochureBuilder newKioskBuilder() {
        return new BrochureBuilder(2);
    }

    public BrochureBuilder newWidgetBuilder() {
        return new BrochureBuilder(1);
    }

    /**
     * Each builder belongs to a BrochureProduct. Its settings live in the protected fields
     * inherited from ProductHelper, and every with-method returns the builder for chaining.
     */
    public class BrochureBuilder extends ProductHelper {

        private int mode;
        private BrowserConfig browserConfig;

        BrochureBuilder(int mode) {
            this.mode = mode;
        }

        /**
         * Besides the activity, this sets the inherited product type that open() passes to
         * ServiceConfig and to the URL builder, so it must be called before open().
         */
        public BrochureBuilder withActivity(Activity activity) {
            this.activity = activity;
            productType = WISDefinitions$ProductType.WISProductTypeBrochure;
            return this;
        }

        /**
         * At the first missing input or failed step, it logs an error and returns the builder
         * without loading anything.
         */
        public BrochureBuilder open() {
            if(activity == null) {
                Log.e("WISBrochureProduct", "Activity is null");
                return this;
            }
            if(slot == null) {
                Log.e("WISBrochureProduct", "Query string attribute is null");
                return this;
            }

            if (this.region == null && mode == 1) {
                Log.e("WISBrochureProduct", "Region attribute is null");
                return this;
            }

            // load() returns a bare Object when the asset cannot be read or parsed. The cast then
            // throws, the exception is caught, and serviceConfig stays null for the check below.
            ServiceConfig.BrochureConfig serviceConfig = null;
            try {
                serviceConfig = (ServiceConfig.BrochureConfig) new ServiceConfig(this.activity, this.productType).load();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            if(serviceConfig == null) {
                Log.e("WISBrochureProduct", "Document is null");
                return this;
            }

            // These overwrite the per-request values on the loaded config. The apiKey read from
            // the assets is replaced by the builder's value even when that value is null.
            serviceConfig.setSlot(this.slot);
            serviceConfig.setRegion(this.region);
            serviceConfig.setKey(this.key);
            serviceConfig.setApiKey(this.apiKey);

            String viewerUrl = ProductHelper.buildViewerUrl(this.productType, serviceConfig, mode);
            boolean isValidUrl = ProductHelper.isValidUrl(viewerUrl);
            // The viewer URL carries the API key, so it is not written to the log.
            if (!isValidUrl) {
                Log.e("WISBrochureProduct", "Viewer URL is not a valid URL");
                return this;
            } else {
                Log.e("WISBrochureProduct", "Viewer URL is a valid URL");
            }

            // The callbacks below use the builder's activity. A null url from the page is ignored
            // by both open callbacks.
            ProductWebView.create()
                    .setProductType(this.productType)
                    .setWebView(this.webView)
                    .setUrl(viewerUrl)
                    .setBrochureCallback(new ProductWebView.BrochureCallback() {
                        @Override
                        public void onOpenExternal(String url) {
                            if(url == null)
                                return;
                            ProductHelper.openInBrowser(activity, url);
                        }

                        @Override
                        public void onOpenInternal(String url) {
                            if(url == null)
                                return;
                            ProductHelper.openInCustomTab(activity, url);
                        }

                        @Override
                        public void onClose() {
                            // Finishes the hosting activity, so closing the viewer page also
                            // leaves the screen it was shown on.
                            activity.finish();
                        }

                        @Override
                        public void onOpenDocument(String brochureUrl, int brochureId, int productType) {
                            // Passes the page's document request to the native viewer activity,
                            // together with this builder's browserConfig.
                            ProductHelper.startViewer(activity, brochureUrl, brochureId, productType, browserConfig);
                        }
                    })
                    .load();

            return this;
        }

        public BrochureBuilder withApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public BrochureBuilder withSlot(String slot) {
            this.slot = slot;
            return this;
        }

        public BrochureBuilder withRegion(String region) {
            this.region = region;
            return this;
        }

        public BrochureBuilder withKey(String key) {
            this.key = key;
            return this;
        }

        public BrochureBuilder withWebView(WebView webView) {
            this.webView = webView;
            return this;
        }
    }
}
