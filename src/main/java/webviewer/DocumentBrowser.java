/*
 * Hosts a web document in a WebView and lets its page script drive native actions through a
 * JavaScript bridge registered as WeekliWebInterface. Callers chain the setters for activity, web
 * view, URL and options, then call load. Load checks those inputs, wires a DocumentBridge whose
 * listener handles downloads, offline lookups, link opening and closing, then configures the
 * WebView settings and starts loading. Download outcomes go back to the page by calling
 * WeekliWebInterface functions through javascript: URLs, and to the user through toasts whose
 * texts the BrowserConfig may override. The callbacks keep using the activity and web view, so
 * both must stay alive while the page runs.
 */
package webviewer;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import de.weekli.weekliwebwidgets.services.WISDefinitions$ProductType;

import java.util.ArrayList;

import document.BrowserConfig;
import document.DocumentItem;
import document.DownloadDialog;
import document.StringIds;
import document.ViewIds;

import product.Brochure;
import product.ProductHelper;
import product.Publication;

import org.json.JSONObject;

public class DocumentBrowser {

    /**
     * Page script can call each JavascriptInterface method; each one passes its arguments
     * unchanged to the listener and does nothing while no listener is set.
     */
    public static class DocumentBridge {
        public interface BridgeListener {
            void onOfflineDocument(int productId, int productType);

            void onOpenExternal(String url);

            void onOpenInternal(String url);

            void onDownloadDocument(String token, int productType);

            void onClose();
        }

        /**
         * Set through setListener; load assigns one before the bridge is exposed to the page.
         */
        public BridgeListener listener;

        @JavascriptInterface
        public void downloadDocument(String token, int productType) {
            if (listener != null) {
                listener.onDownloadDocument(token, productType);
            }
        }

        @JavascriptInterface
        public void offlineDocumentForIdentifier(int identifier, int productType) {
            if (listener != null) {
                listener.onOfflineDocument(identifier, productType);
            }
        }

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
        public void closeBrochureViewer() {
            if (listener != null) {
                listener.onClose();
            }
        }

        public void setListener(BridgeListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Alternative source to url; load uses it only when url is null.
     */
    private String html;
    private String url;
    /**
     * May be null; each text lookup then falls back to a string resource, and it also falls back
     * when the config returns null for that text.
     */
    private BrowserConfig options;
    private WebView webView;
    private FragmentActivity activity;

    public static DocumentBrowser create() {
        return new DocumentBrowser();
    }

    public DocumentBrowser setActivity(FragmentActivity activity) {
        this.activity = activity;
        return this;
    }

    public DocumentBrowser setOptions(BrowserConfig options) {
        this.options = options;
        return this;
    }

    public DocumentBrowser setUrl(String url) {
        this.url = url;
        return this;
    }

    public DocumentBrowser setWebView(WebView webView) {
        this.webView = webView;
        return this;
    }

    /**
     * Handles a failed or paused download. It drops the stored product through ProductHelper and
     * calls the page's documentDidFinishDownloadWithError with the product id and the
     * downloadError resource text in single quotes. It then shows a long toast with the config's
     * download-failed text or the downloadFailed resource.
     */
    private void showDownloadError(WISDefinitions$ProductType productType, int productId) {
        ProductHelper.removeProduct(activity, productType, productId);

        if (webView != null) {
            webView.loadUrl("javascript:WeekliWebInterface.documentDidFinishDownloadWithError" +
                    "(" + productId + "," +
                    "'" + activity.getResources().getText(StringIds.downloadError) +
                    "')");
        }
        String failureMessage = (String) activity.getResources().getText(StringIds.downloadFailed);
        if (options != null && options.getDownloadFailedText() != null) {
            failureMessage = options.getDownloadFailedText();
        }
        Toast.makeText(activity, failureMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Removes the product and notifies the page the same way as showDownloadError, but the toast
     * depends on the code from DownloadDialog.onError. For example, code 2 shows the
     * secondaryDownloadError resource, which the config cannot override, while code 5 shows no
     * toast.
     */
    private void showDownloadResult(WISDefinitions$ProductType productType, int productId, int errorCode) {
        ProductHelper.removeProduct(activity, productType, productId);

        if (webView != null) {
            webView.loadUrl("javascript:WeekliWebInterface.documentDidFinishDownloadWithError" +
                    "(" + productId + "," +
                    "'" + activity.getResources().getText(StringIds.downloadError) +
                    "')");
        }

        // Codes 1 and 3 share the generic download error message; other codes show nothing
        switch (errorCode) {
            case 1:
            case 3:
                    String failureMessage = (String) activity.getResources().getText(StringIds.downloadError);
                    if (options != null && options.getDownloadErrorText() != null) {
                        failureMessage = options.getDownloadErrorText();
                    }
                    Toast.makeText(activity, failureMessage, Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(activity, activity.getResources().getText(StringIds.secondaryDownloadError), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Each failed precondition logs under WISDocumentBrowser and returns before the web view is
     * touched, so an incomplete setup leaves the view as it was.
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void load() {
        if (this.activity == null) {
            Log.e("WISDocumentBrowser", "Activity is null");
            return;
        }

        if (this.webView == null) {
            Log.e("WISDocumentBrowser", "WebView is null");
            return;
        }

        if (this.url == null && this.html == null) {
            Log.e("WISDocumentBrowser", "URL or HTML is null");
            return;
        }

        DocumentBridge documentBridge = new DocumentBridge();

        documentBridge.setListener(new DocumentBridge.BridgeListener() {
            @Override
            public void onOfflineDocument(int identifier, int productType) {
                // Looks up a stored product as JSON and hands it to the page; a null lookup result
                // sends nothing, so the page gets no answer for that identifier.
                if (webView != null) {
                    WISDefinitions$ProductType type = WISDefinitions$ProductType.fromValue(productType);
                    JSONObject json = ProductHelper.getProductJson(activity, type, identifier);
                    if (json == null) {
                        return;
                    }

                    // JavaScript-interface calls arrive on a background thread, so the loadUrl is
                    // posted to the view's UI thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // An empty object is sent as the literal null: with json {} and
                            // identifier 7, the call becomes setOfflineDocumentForIdentifier(null,
                            // 7).
                            String jsValue = null;
                            if (json.length() > 0) {
                                jsValue = json.toString();
                            }
                            webView.loadUrl("javascript:WeekliWebInterface.setOfflineDocumentForIdentifier(" + jsValue + ", " + identifier + ")");
                        }
                    });
                }
            }

            @Override
            public void onDownloadDocument(String token, int productType) {
                // Saves the product from the token, derives its id, builds the file list and
                // starts a DownloadDialog that writes into the product's directory.
                WISDefinitions$ProductType type = WISDefinitions$ProductType.fromValue(productType);
                Object product = ProductHelper.saveProduct(activity, type, token);

                // Stays 0 when saveProduct returns null or the type is neither publication nor
                // brochure, so the files then go to a directory ending in /0.
                int productId = 0;
                switch (type) {
                    case WISProductTypePublication:
                        Publication pub = (Publication) product;
                        if (pub != null) {
                            productId = pub.getId();
                        }
                        break;
                    case WISProductTypeBrochure:
                        Brochure brochure = (Brochure) product;
                        if (brochure != null) {
                            productId = brochure.getId();
                        }
                        break;
                }
                ArrayList<DocumentItem> downloadList =
                        ProductHelper.buildDownloadList(product, type, activity);
                // Example: product directory D and id 42 give D/42.
                String downloadDir = ProductHelper.getProductDir(activity, type) + "/"
                        + productId;

                DownloadDialog dialog = new DownloadDialog(activity.getSupportFragmentManager(),
                        activity);

                dialog.setTargetDirectory(downloadDir);
                dialog.setConfig(options);

                // Copied into an effectively final local so the anonymous callback can capture it.
                int finalProductId = productId;
                dialog.setCallback(new DownloadDialog.DownloadCallback() {
                    @Override
                    public void onFinished() {
                        // Reports success to the page with the product id, then shows the config's
                        // finished text or the downloadFinished resource.
                        if (webView != null) {
                            webView.loadUrl("javascript:WeekliWebInterface.documentDidFinishDownload(" + finalProductId + ")");
                        }

                        String downloadFinishedText = (String) activity.getResources().getText(StringIds.downloadFinished);
                        if (options != null && options.getDownloadFinishedText() != null) {
                            downloadFinishedText = options.getDownloadFinishedText();
                        }
                        Toast.makeText(activity, downloadFinishedText, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailed() {
                        showDownloadError(type, finalProductId);
                    }

                    @Override
                    public void onError(int errorCode) {
                        showDownloadResult(type, finalProductId, errorCode);
                    }

                    @Override
                    public void onPause() {
                        // A pause is handled like a failure: the product is removed and the page
                        // is told the download ended with an error.
                        showDownloadError(type, finalProductId);
                    }
                });

                dialog.start(downloadList);
            }

            @Override
            public void onOpenExternal(String url) {
                // Null URLs from the page are ignored rather than handed to ProductHelper.
                if (url == null) {
                    return;
                }
                ProductHelper.openInBrowser(activity, url);
            }

            @Override
            public void onOpenInternal(String url) {
                if (url == null) {
                    return;
                }
                ProductHelper.openInCustomTab(activity, url);
            }

            @Override
            public void onClose() {
                // Finishing the host activity closes the viewer; the page gets no reply.
                activity.finish();
            }
        });

        // Registered before any page load so scripts in the loaded document can reach the bridge
        // under the same name that the javascript: callbacks above call into.
        this.webView.addJavascriptInterface(documentBridge, "WeekliWebInterface");

        this.webView.setWebViewClient(new WebViewClient());
        // Sends page console output to Logcat; returning true marks each message as handled.
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.i("WISDocumentBrowser", cm.message());
                return true;
            }
        });

        WebSettings webSettings = this.webView.getSettings();

        // Enable Java Scripts
        webSettings.setJavaScriptEnabled(true);
        // Lets page scripts open windows without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Replaces the default user agent with a fixed string, so the server sees the same agent
        // on every device.
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.2; C1905 Build/15.1.C.2.8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");

        // Enable DOM Storage
        webSettings.setDomStorageEnabled(true);

        // A URL wins over HTML; inline HTML is loaded with caching off and an empty base URL.
        if (this.url != null) {
            this.webView.loadUrl(this.url);
        } else if (this.html != null) {
            this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            this.webView.loadDataWithBaseURL("", this.html, "text/html", "UTF-8", "");
        }

        // Replaces the plain client set earlier; this one keeps same-site navigation inside the
        // view and turns load errors into the activity's error layout.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                // Only the document's own site stays here with the bridge; other sites open in the browser.
                if (ProductHelper.isSameSite(url, target)) {
                    // Returning false lets the WebView load the target itself; returning true
                    // cancels it here after handing it to the external browser.
                    return false;
                }
                ProductHelper.openInBrowser(activity, target);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hides the web view and shows the activity's error layout. Tapping the layout
                // finishes the activity, and the message text changes only when the config
                // supplies one.
                webView.setVisibility(View.GONE);

                LinearLayout errorView = activity.findViewById(ViewIds.errorLayout);

                errorView.setVisibility(View.VISIBLE);
                errorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
                if (options != null && options.getPageErrorText() != null) {
                    TextView errorMessage = activity.findViewById(ViewIds.errorText);
                    errorMessage.setText(options.getPageErrorText());
                }
            }
        });
    }
}
