/*
 * Adds a list of PresenceBean entries to the envelope, one per user. The list is null when the
 * reply carries none.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.List;

/**
 * The presence of each jid asked for.
 */
public class PresenceInfoResponse extends UMSResponse {

    private List<PresenceBean> users;

    public List<PresenceBean> getUsers() {
        return users;
    }
}
