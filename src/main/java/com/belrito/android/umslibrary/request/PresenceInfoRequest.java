/*
 * setJids stores the list reference as given, so later changes to that list show through in the
 * request.
 */
package com.belrito.android.umslibrary.request;

import java.util.List;

/**
 * Asks for the presence of the given jids.
 */
public class PresenceInfoRequest {

    private List<String> jids;

    public void setJids(List<String> jids) {
        this.jids = jids;
    }
}
