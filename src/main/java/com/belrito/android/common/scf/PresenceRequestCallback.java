/*
 * Presence arrives as the library's Presence object and peer ids as a list of strings.
 */
package com.belrito.android.common.scf;

import com.cisco.uc.Presence;

import java.util.List;

/**
 * Answers a presence request for a contact: first the messaging ids found for it, then its presence.
 */
public interface PresenceRequestCallback {

    void onPeersResolved(List<String> peerIds);

    void onPresence(Presence presence);
}
