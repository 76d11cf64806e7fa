/*
 * Models a publication as plain fields plus two lists, PageItem entries and ResourceItem entries,
 * each with a source URL, a file name and a local path. Only the HTML, the id and the two lists
 * have getters here; the other fields have setters only.
 */
package product;

import java.util.ArrayList;

/**
 * One stored publication entry, the counterpart of Brochure. Gson reads and writes the fields by
 * name in the publication index.
 */
public class Publication {

    private String coverImageURL;
    private String html;
    private String indexUrl;
    /**
     * A new object has id 0 until setId is called.
     */
    private int id;
    private int numberOfPages;
    private String onlineFrom;
    private String onlineTo;
    /**
     * A new object returns an empty list rather than null. getPages hands out this same list, so
     * changes made through it change this publication, and setPages replaces the list itself.
     */
    private ArrayList<PageItem> pages = new ArrayList<>();
    /**
     * Like pages, this list is empty at first and is returned as the live list.
     */
    private ArrayList<ResourceItem> resources = new ArrayList<>();
    private String title;

    /**
     * Only fileName and url can be read back here; page and localPath are set but have no getter.
     */
    public static class PageItem {

        private String fileName;
        private int page;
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

    /**
     * Like PageItem without a page number; again only fileName and url have getters.
     */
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

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public String getHtml() {
        return this.html;
    }

    public int getId() {
        return this.id;
    }

    public ArrayList<PageItem> getPages() {
        return this.pages;
    }

    public ArrayList<ResourceItem> getResources() {
        return this.resources;
    }

    public void setCoverImageURL(String coverImageURL) {
        this.coverImageURL = coverImageURL;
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

    public void setOnlineFrom(String onlineFrom) {
        this.onlineFrom = onlineFrom;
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
}
