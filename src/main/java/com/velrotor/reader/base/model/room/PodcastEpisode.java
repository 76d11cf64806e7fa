/*
 * Immutable title and author of one episode. trackEndOfPodcastEpisode receives it, with the
 * channel name passed separately.
 */
package com.velrotor.reader.base.model.room;

/** An episode of a podcast channel. */
public class PodcastEpisode {
    private final String title;
    private final String author;

    public PodcastEpisode(String title, String author) {
        this.title = title;
        this.author = author;
    }

    public String getTitle() { return title; }
    public String getAuthor() { return author; }
}
