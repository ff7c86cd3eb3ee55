/*
 * Mutable message bean that is decoded from and encoded to JSON by field name.
 * getWindowWithoutType holds the only logic: it strips the suffix after the last '#' from the
 * window id.
 */
package com.belrito.android.umslibrary.model;

/**
 * A chat or SMS message as the messaging server sends and takes it. The window id names the
 * conversation; a "#type" suffix, when present, tells the kind of window.
 */
public class Message {

    private String windowId;
    private String type;
    private String customType;
    private String from;
    private String to;
    private String body;
    /**
     * The status is a bare int; its meaning is not defined in this class.
     */
    private int msgStatus;
    /**
     * Named isSender, so the JSON key is "isSender", and the setter keeps the prefix as
     * setIsSender.
     */
    private boolean isSender;

    public String getWindowId() {
        return windowId;
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    /**
     * The window id without its "#type" suffix.
     */
    public String getWindowWithoutType() {
        // lastIndexOf picks the final '#': "room1#chat" gives "room1", and "a#b#chat" gives "a#b".
        // An id without '#', or a null id, comes back unchanged.
        int index = windowId == null ? -1 : windowId.lastIndexOf('#');
        return index < 0 ? windowId : windowId.substring(0, index);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public boolean isSender() {
        return isSender;
    }

    public void setIsSender(boolean isSender) {
        this.isSender = isSender;
    }
}
