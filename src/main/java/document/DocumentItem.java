package document;

/**
 * One file to download: its URL and the directory it goes into.
 */
public class DocumentItem {
    private String url;
    private String localPath;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
