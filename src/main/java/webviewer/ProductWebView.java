/*
 * Loads a brochure or publication page into a WebView and exposes one of two JavaScript bridges to
 * it under the name WeekliWebInterface, chosen by the product type. Callers chain the setters,
 * supplying the callback for their type, then call load. Load validates the type, web view and
 * URL, builds the bridge for that type, then configures and loads the view. Each bridge forwards
 * page calls to its listener, and the listener installed here forwards them again to the caller's
 * callback. Page actions such as opening links, opening another document or closing thus end up in
 * the caller's code.
 */
package webviewer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.weekli.weekliwebwidgets.services.WISDefinitions$ProductType;

import product.ProductHelper;

public class ProductWebView {
    /**
     * Caller-side counterpart of BrochureBridge.BrochureListener; the adapter built in
     * attachBrochureListener connects the two.
     */
    public interface BrochureCallback {
        void onOpenExternal(String url);

        void onOpenInternal(String url);

        void onClose();

        void onOpenDocument(String url, int productId, int productType);
    }

    /**
     * Page script can call each JavascriptInterface method; each one passes its arguments
     * unchanged to the listener and does nothing when no listener is set.
     */
    public static class BrochureBridge {
        public interface BrochureListener {
            void onOpenExternal(String url);

            void onOpenInternal(String url);

            void onClose();

            void onOpenDocument(String url, int productId, int productType);
        }

        public BrochureListener listener;

        @JavascriptInterface
        public void openExternalWebBrowser(String url) {
            if (listener != null) {
                listener.onOpenExternal(url);
            }
        }

        @JavascriptInterface
        public void openInternalWebBrowser(String url) {
            if (listener != null) {
                listener.onOpenInternal(url);
            }
        }

        @JavascriptInterface
        public void closeDocumentViewer() {
            if (listener != null) {
                listener.onClose();
            }
        }

        @JavascriptInterface
        public void openDocumentViewer(String url, int productId, int productType) {
            if (listener != null) {
                listener.onOpenDocument(url, productId, productType);
            }
        }

        /**
         * Package-private, so only code in webviewer sets the listener.
         */
        void setListener(BrochureListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Caller-side counterpart of PublicationBridge.PublicationListener, connected by the adapter
     * in attachPublicationListener.
     */
    public interface PublicationCallback {
        void onOpenExternal(String url);

        void onOpenInternal(String url);

        void onOpenDocument(String url, int productId, int productType);

        void onClose();
    }

    /**
     * Same forwarding pattern as BrochureBridge, used when the product type is publication.
     */
    public static class PublicationBridge {
        public interface PublicationListener {
            void onOpenExternal(String url);

            void onOpenInternal(String url);

            void onOpenDocument(String url, int productId, int productType);

            void onClose();
        }

        public PublicationListener listener;

        @JavascriptInterface
        public void openExternalWebBrowser(String url) {
            if (listener != null) {
                listener.onOpenExternal(url);
            }
        }

        @JavascriptInterface
        public void openInternalWebBrowser(String url) {
            if (listener != null) {
                listener.onOpenInternal(url);
            }
        }

        @JavascriptInterface
        public void closeDocumentViewer() {
            if (listener != null) {
                listener.onClose();
            }
        }

        @JavascriptInterface
        public void openDocumentViewer(String url, int productId, int productType) {
            if (listener != null) {
                listener.onOpenDocument(url, productId, productType);
            }
        }

        void setListener(PublicationListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Selects which bridge, callback and log tag load uses; load refuses to run while it is null.
     */
    private WISDefinitions$ProductType productType;
    private String url;
    private WebView webView;
    /**
     * Built only by the attach method for the current type; the bridge for the other type is not
     * created by that load.
     */
    private BrochureBridge brochureBridge;
    private PublicationBridge publicationBridge;
    private BrochureCallback brochureCallback;
    private PublicationCallback publicationCallback;

    public static ProductWebView create() {
        return new ProductWebView();
    }

    public ProductWebView setProductType(WISDefinitions$ProductType productType) {
        this.productType = productType;
        return this;
    }

    public ProductWebView setBrochureCallback(BrochureCallback callback) {
        this.brochureCallback = callback;
        return this;
    }

    public ProductWebView setPublicationCallback(PublicationCallback callback) {
        this.publicationCallback = callback;
        return this;
    }

    public ProductWebView setUrl(String url) {
        this.url = url;
        return this;
    }

    public ProductWebView setWebView(WebView webView) {
        this.webView = webView;
        return this;
    }

    /**
     * Without a callback it logs and returns before creating the bridge, so brochureBridge keeps
     * whatever value it had.
     */
    private void attachBrochureListener() {
        if (brochureCallback == null) {
            Log.e("WISBrochureProduct", "Listener is null");
            return;
        }

        brochureBridge = new BrochureBridge();

        // The adapter reads brochureCallback on each call, so a callback set later through
        // setBrochureCallback receives the page calls that follow.
        brochureBridge.setListener(new BrochureBridge.BrochureListener() {
            @Override
            public void onOpenExternal(String url) {
                if (brochureCallback != null) {
                    brochureCallback.onOpenExternal(url);
                }
            }

            @Override
            public void onOpenInternal(String url) {
                if (brochureCallback != null) {
                    brochureCallback.onOpenInternal(url);
                }
            }

            @Override
            public void onClose() {
                if (brochureCallback != null) {
                    brochureCallback.onClose();
                }
            }

            @Override
            public void onOpenDocument(String url, int productId, int productType) {
                if (brochureCallback != null) {
                    brochureCallback.onOpenDocument(url, productId, productType);
                }
            }
        });
    }

    /**
     * Mirrors attachBrochureListener for publications, logging under WISPublicationProduct when no
     * callback is set.
     */
    private void attachPublicationListener() {
        if (publicationCallback == null) {
            Log.e("WISPublicationProduct", "Listener is null");
            return;
        }

        publicationBridge = new PublicationBridge();

        // Reads publicationCallback when each call arrives, like the brochure adapter.
        publicationBridge.setListener(new PublicationBridge.PublicationListener() {
            @Override
            public void onOpenExternal(String url) {
                if (publicationCallback != null) {
                    publicationCallback.onOpenExternal(url);
                }
            }

            @Override
            public void onOpenInternal(String url) {
                if (publicationCallback != null) {
                    publicationCallback.onOpenInternal(url);
                }
            }

            @Override
            public void onOpenDocument(String url, int productId, int productType) {
                if (publicationCallback != null) {
                    publicationCallback.onOpenDocument(url, productId, productType);
                }
            }

            @Override
            public void onClose() {
                if (publicationCallback != null) {
                    publicationCallback.onClose();
                }
            }
        });
    }

    /**
     * Only called from load after the attach step for the same type, because it registers the
     * bridge field that step fills.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void configureWebView() {
        // A type other than brochure or publication registers no bridge.
        switch (productType) {
            case WISProductTypeBrochure:
                webView.addJavascriptInterface(brochureBridge, "WeekliWebInterface");
                break;
            case WISProductTypePublication:
                webView.addJavascriptInterface(publicationBridge, "WeekliWebInterface");
                break;
        }

        // Placeholder client; the one set after loadUrl replaces it.
        webView.setWebViewClient(new WebViewClient());

        WebSettings webSettings = this.webView.getSettings();
        // Enable Java Scripts
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.2; C1905 Build/15.1.C.2.8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");

        // Enable DOM Storage
        webSettings.setDomStorageEnabled(true);

        this.webView.loadUrl(this.url);

        // Same-site navigation stays in the view; other targets go to the system as an ACTION_VIEW
        // intent started from the view's context.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                // Only the viewer's own site stays here with the bridge; other sites open in the browser.
                if (ProductHelper.isSameSite(url, target)) {
                    return false;
                }
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the view is asked to load an empty URL; no error layout or
                // callback is involved.
                webView.loadUrl("");
            }
        });
    }

    /**
     * Checks run in order: the type first so the log tag can be picked from it, then the web view
     * and URL, each failure logging and returning before any bridge is built.
     */
    public void load() {
        if (productType == null) {
            Log.e("WISWebView", "Product type is null");
            return;
        }

        String tag = null;
        switch (productType) {
            case WISProductTypeBrochure:
                tag = "WISBrochureProduct";
                break;
            case WISProductTypePublication:
                tag = "WISPublicationProduct";
                break;
        }

        if (webView == null) {
            Log.e(tag, "WebView is null");
            return;
        }

        if (url == null) {
            Log.e(tag, "URL is null");
            return;
        }

        // Builds only the bridge matching the type, which configureWebView then registers.
        switch (productType) {
            case WISProductTypeBrochure:
                attachBrochureListener();
                break;
            case WISProductTypePublication:
                attachPublicationListener();
                break;
        }

        configureWebView();
    }
}
