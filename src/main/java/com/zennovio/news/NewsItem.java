/*
 * Gson fills this from the news reply: a status and a list of entries with id, title, description,
 * photo and language.
 */
package com.zennovio.news;

import java.util.ArrayList;

public class NewsItem {
    public String status;

    public ArrayList<Content> content = new ArrayList<>();
    public class Content {
        public String id;
        public String title;
        public String description;
        public String photo;
        public String language;
    }
}
