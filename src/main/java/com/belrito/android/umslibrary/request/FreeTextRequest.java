/*
 * freeText stays null until setFreeText is called, and nothing in this class reads it back.
 */
package com.belrito.android.umslibrary.request;

/**
 * Sets the user's presence note.
 */
public class FreeTextRequest {

    private String freeText;

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }
}
