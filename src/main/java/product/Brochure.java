/*
 * Holds one brochure's metadata and its page and resource lists. ProductHelper fills it from
 * server JSON, and Gson stores it in the product index file. It is later read back to open the
 * brochure's local index.html and to list the files to download.
 */
package product;

import java.util.ArrayList;

public class Brochure {

    private String coverImageURL;
    private String distributorName;
    /**
     * Holds the brochure's HTML only between parsing and saving. saveProduct writes it to
     * index.html, then sets it to an empty string before the index is serialized.
     */
    private String html;
    /**
     * File URL of the saved index.html inside the brochure's own folder, built in parseBrochure
     * from the product directory and the id.
     */
    private String indexUrl;
    private int id;
    private int numberOfPages;
    private String onlineTo;
    /**
     * Both lists start empty, so a brochure that never had them set still iterates without error
     * in buildDownloadList. The setters replace the list object rather than copying into it.
     */
    private ArrayList<PageItem> pages = new ArrayList();
    private ArrayList<ResourceItem> resources = new ArrayList();
    private String title;
    private String validFrom;
    private String validTo;

    /**
     * One page image: its server URL, the file name it is saved under, and its page number.
     */
    public static class PageItem {

        private String fileName;
        private int page;
        /**
         * Has a setter but no getter. Gson still writes it into index.json because Gson serializes
         * fields directly.
         */
        private String localPath;
        private String url;

        public String getFileName() {
            return this.fileName;
        }

        public String getUrl() {
            return this.url;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public static class ResourceItem {

        private String fileName;
        private String localPath;
        private String url;

        public String getFileName() {
            return this.fileName;
        }

        public String getUrl() {
            return this.url;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }
    }

    public String getCoverImageURL() {
        return this.coverImageURL;
    }

    public String getDistributorName() {
        return this.distributorName;
    }

    public String getHtml() {
        return this.html;
    }

    public String getIndexUrl() {
        return this.indexUrl;
    }

    public int getId() {
        return this.id;
    }

    public int getNumberOfPages() {
        return this.numberOfPages;
    }

    public String getOnlineTo() {
        return this.onlineTo;
    }

    /**
     * Returns the list the brochure itself holds, so changes the caller makes alter the brochure.
     */
    public ArrayList<PageItem> getPages() {
        return this.pages;
    }

    public ArrayList<ResourceItem> getResources() {
        return this.resources;
    }

    public String getTitle() {
        return this.title;
    }

    public String getValidFrom() {
        return this.validFrom;
    }

    public String getValidTo() {
        return this.validTo;
    }

    public void setCoverImageURL(String coverImageURL) {
        this.coverImageURL = coverImageURL;
    }

    public void setDistributorName(String distributorName) {
        this.distributorName = distributorName;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setIndexUrl(String indexUrl) {
        this.indexUrl = indexUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public void setOnlineTo(String onlineTo) {
        this.onlineTo = onlineTo;
    }

    public void setPages(ArrayList<PageItem> pages) {
        this.pages = pages;
    }

    public void setResources(ArrayList<ResourceItem> resources) {
        this.resources = resources;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }
}
