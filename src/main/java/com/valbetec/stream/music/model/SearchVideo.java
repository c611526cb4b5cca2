/*
 * Public fields named after the JSON keys, so Gson fills them by name. A key missing from the
 * reply leaves its field null; getListFromResource checks this for items and thumbnails.
 */
package com.valbetec.stream.music.model;

import java.util.List;

/**
 * The YouTube Data API v3 search-list reply, as Gson reads it.
 */
public class SearchVideo {
    public String nextPageToken;
    public List<Item> items;

    public static class Item {
        public Id id;
        public Snippet snippet;
    }

    public static class Id {
        public String videoId;
    }

    public static class Snippet {
        public String title;
        public String description;
        public String publishedAt;
        public Thumbnails thumbnails;
    }

    public static class Thumbnails {
        public Thumbnail medium;
    }

    public static class Thumbnail {
        public String url;
    }
}
