/*
 * Immutable row of the sections table: its number, its name, and its first and last page.
 * DatabaseHelper builds these in number order, and trackPage receives one.
 */
package com.velrotor.reader.base.model;

/** A section of a publication, covering pages firstPage..lastPage. */
public class Section {
    private final int number;
    private final String name;
    private final int firstPage;
    private final int lastPage;

    public Section(int number, String name, int firstPage, int lastPage) {
        this.number = number;
        this.name = name;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
    }

    public int getNumber() { return number; }
    public String getName() { return name; }
    public int getFirstPage() { return firstPage; }
    public int getLastPage() { return lastPage; }
}
