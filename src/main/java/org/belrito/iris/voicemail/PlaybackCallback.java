/*
 * Lets VoicemailPlayer report each stage of a row's playback to the receiver, passing the row
 * holder so the receiver can update that row.
 */
package org.belrito.iris.voicemail;

import org.belrito.iris.voicemail.VoicemailListAdapter.VoicemailViewHolder;

/**
 * Told by VoicemailPlayer how playback of a row's voicemail goes. Called on the player's thread.
 */
interface PlaybackCallback {

    void onMediaReady(VoicemailViewHolder holder);

    void onMediaComplete(VoicemailViewHolder holder);

    /**
     * The file at mediaPath could not be played.
     */
    void onMediaError(VoicemailViewHolder holder, String mediaPath);

    void onMediaPaused(VoicemailViewHolder holder);
}
