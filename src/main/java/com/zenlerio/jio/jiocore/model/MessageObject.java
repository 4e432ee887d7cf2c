/*
 * Reads one text message record. The two dates are parsed from text to boxed Long with -1 when
 * absent, while read, seen, status, type and the other fields stay strings as stored.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONObject;

public class MessageObject extends JioTransferObject{

    public MessageObject(JSONObject json) {
        super(json, 8);
    }

    /**
     * Reads the key spelled receipient; the lookup matches that exact spelling only.
     */
    public String getRecipient() {
        return getString("receipient");
    }

    public String getBodyText() {
        return getString("bodyText");
    }

    /**
     * Text that is not a number throws NumberFormatException; getDateSent behaves the same.
     */
    public Long getDate() {
        String str = getString("date");
        long ret = -1;
        if (str!=null) {
            ret=Long.parseLong(str);
        }
        return ret;
    }

    public Long getDateSent() {
        String str = getString("date_sent");
        long ret = -1;
        if (str!=null) {
            ret=Long.parseLong(str);
        }
        return ret;
    }

    public String getPerson() {
        return getString("person");
    }

    public String getProtocol() {
        return getString("protocol");
    }

    public String getRead() { return getString("read"); }

    public String getSeen() { return getString("seen"); }

    public String getStatus() {
        return getString("status");
    }

    public String getSubject() {
        return getString("subject");
    }

    public String getThreadId() {
        return getString("thread_id");
    }

    public String getType() {
        return getString("type");
    }
}
