/*
 * Gson target for the support history reply: a status string plus a list of Content entries, each
 * holding one query's text and dates.
 */
package com.zennovio.support;

import java.util.ArrayList;

public class SupportItem {

    public String status;
    public ArrayList<Content> content = new ArrayList<>();

    public class Content {
        public String ticket_no;
        public String question;
        public String answer;
        public String status;
        public String question_date;
        public String answer_date;
        public String title;
    }
}
