package com.zennovio.network;

import java.util.ArrayList;

/**
 * Gson model of one level of the user's network.
 */
public class NetworkItem {
    /**
     * Field names must equal the JSON keys, because Gson maps them by name; counts stay strings as
     * sent.
     */
    public String status;
    public String message;
    public ArrayList<Content> content = new ArrayList<>();

    public class Content {
        public String id;
        public String username;
        public String mobile_no;
        public String total_user_count;
        public String block_status;
    }
}
