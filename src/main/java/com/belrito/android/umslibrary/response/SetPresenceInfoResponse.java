/*
 * Adds a single PresenceBean to the envelope, returned as held. It is null if the reply lacks it.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

/**
 * The answer to setting presence: the user's presence as aggregated from all devices.
 */
public class SetPresenceInfoResponse extends UMSResponse {

    private PresenceBean presence;

    public PresenceBean getPresence() {
        return presence;
    }
}
