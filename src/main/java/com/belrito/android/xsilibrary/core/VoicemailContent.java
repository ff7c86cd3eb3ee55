package com.belrito.android.xsilibrary.core;

/**
 * The recording of a voice message and its MIME type.
 */
public class VoicemailContent {

    private final byte[] content;
    private final String contentType;

    public VoicemailContent(byte[] content, String contentType) {
        this.content = content;
        this.contentType = contentType;
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }
}
