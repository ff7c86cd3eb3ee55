/*
 * VCardBean is a plain mutable bean. The no-argument constructor leaves every field null for
 * filling one field at a time, and the ten-argument constructor builds the parsed form in one
 * call. The getters and setters only store and return values. Nothing here parses vcard into the
 * other fields or keeps them in step with it, so a caller that changes vcard must update the
 * parsed fields itself.
 */
package com.belrito.android.umslibrary.model;

/**
 * A user's vCard as the messaging server sends it (the owner's jid, the raw vCard text and its
 * time stamp) with the fields parsed out of it. The parsed fields are also the local VCARD row,
 * keyed by the jid.
 */
public class VCardBean {
    private String jid;
    /**
     * The raw vCard text the other fields come from. The ten-argument constructor never sets it,
     * so only setVcard fills it.
     */
    private String vcard;
    /**
     * Boxed, so a missing time stamp stays null rather than 0. Unboxing a null ts into a long
     * throws NullPointerException.
     */
    private Long ts;
    private String sipURI;
    private String confCall;
    private String avatar;
    private String mimeType;
    private String chat;
    private String prodId;
    private String platformSelection;
    private String webexMeetingsUrl;
    private String webexMeetingsSipUrl;

    public VCardBean() {
    }

    /**
     * Sets every field except vcard and prodId, which stay null. In the argument order, ts and jid
     * come sixth and seventh rather than first as in the field list. Most arguments are Strings,
     * so two swapped arguments compile without any warning.
     */
    public VCardBean(String sipURI, String confCall, String avatar, String mimeType, String chat,
            Long ts, String jid, String platformSelection, String webexMeetingsUrl,
            String webexMeetingsSipUrl) {
        this.sipURI = sipURI;
        this.confCall = confCall;
        this.avatar = avatar;
        this.mimeType = mimeType;
        this.chat = chat;
        this.ts = ts;
        this.jid = jid;
        this.platformSelection = platformSelection;
        this.webexMeetingsUrl = webexMeetingsUrl;
        this.webexMeetingsSipUrl = webexMeetingsSipUrl;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getVcard() {
        return vcard;
    }

    public void setVcard(String vcard) {
        this.vcard = vcard;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public String getSipURI() {
        return sipURI;
    }

    public void setSipURI(String sipURI) {
        this.sipURI = sipURI;
    }

    public String getConfCall() {
        return confCall;
    }

    public void setConfCall(String confCall) {
        this.confCall = confCall;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public String getPlatformSelection() {
        return platformSelection;
    }

    public void setPlatformSelection(String platformSelection) {
        this.platformSelection = platformSelection;
    }

    public String getWebexMeetingsUrl() {
        return webexMeetingsUrl;
    }

    public void setWebexMeetingsUrl(String webexMeetingsUrl) {
        this.webexMeetingsUrl = webexMeetingsUrl;
    }

    public String getWebexMeetingsSipUrl() {
        return webexMeetingsSipUrl;
    }

    public void setWebexMeetingsSipUrl(String webexMeetingsSipUrl) {
        this.webexMeetingsSipUrl = webexMeetingsSipUrl;
    }
}
