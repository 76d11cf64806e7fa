/*
 * Carries four texts as an immutable Serializable value, so it can travel as an intent extra and
 * be read back by WISWebDocumentActivity.
 */
package document;

import java.io.Serializable;

/**
 * Texts the document viewer shows instead of its own resources. A null text keeps the resource.
 */
public class BrowserConfig implements Serializable {
    private final String downloadFailedText;
    private final String downloadErrorText;
    private final String downloadFinishedText;
    private final String pageErrorText;

    /**
     * The four texts are positional and all strings, so callers must keep the order failed, error,
     * finished, page error.
     */
    public BrowserConfig(String downloadFailedText, String downloadErrorText,
                         String downloadFinishedText, String pageErrorText) {
        this.downloadFailedText = downloadFailedText;
        this.downloadErrorText = downloadErrorText;
        this.downloadFinishedText = downloadFinishedText;
        this.pageErrorText = pageErrorText;
    }

    public String getDownloadFailedText() {
        return downloadFailedText;
    }

    public String getDownloadErrorText() {
        return downloadErrorText;
    }

    public String getDownloadFinishedText() {
        return downloadFinishedText;
    }

    public String getPageErrorText() {
        return pageErrorText;
    }
}
