/*
 * Immutable value holding a page number, title, category and external id. The trackers receive it
 * for narrated-article and engagement events.
 */
package com.velrotor.reader.base.model;

/** An article on a page of a publication. */
public class Article {
    private final int pageNumber;
    private final String title;
    private final String category;
    private final String externalId;

    public Article(int pageNumber, String title, String category, String externalId) {
        this.pageNumber = pageNumber;
        this.title = title;
        this.category = category;
        this.externalId = externalId;
    }

    public int getPageNumber() { return pageNumber; }
    public String getTitle() { return title; }
    public String getCategory() { return category; }
    public String getExternalId() { return externalId; }
}
