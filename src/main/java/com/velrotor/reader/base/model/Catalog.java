/*
 * Immutable value for one issue: customer, folder id, numeric catalog id, title and a date kept as
 * text. DatabaseHelper uses catalogId to find the issue's sections, and the trackers take it as
 * the publication an event belongs to.
 */
package com.velrotor.reader.base.model;

/** A publication issue. */
public class Catalog {
    private final String customer;
    private final String folderId;
    private final int catalogId;
    private final String title;
    private final String date;

    public Catalog(String customer, String folderId, int catalogId, String title, String date) {
        this.customer = customer;
        this.folderId = folderId;
        this.catalogId = catalogId;
        this.title = title;
        this.date = date;
    }

    public String getCustomer() { return customer; }
    public String getFolderId() { return folderId; }
    public int getCatalogId() { return catalogId; }
    public String getTitle() { return title; }
    public String getDate() { return date; }
}
