package com.zennovio.support;

import java.util.ArrayList;

/**
 * Holds a list of Content entries, each an id and name pair.
 */
class SupportTitleItem {

    ArrayList<Content> content = new ArrayList<>();

    class Content {
        String id;
        String name;
    }
}
