/*
 * Holds the server's reply to the app list request as Gson fills it: a status, a message and the
 * offered apps.
 */
package com.zennovio.earnmore;

import java.util.ArrayList;

public class EarnMoreItem {

    public String status;
    public String message;
    public ArrayList<Content> content = new ArrayList<>();

    public class Content {

        public String id;
        public String name;
        public String logo;
        public String amount;
        public String link;
    }
}
