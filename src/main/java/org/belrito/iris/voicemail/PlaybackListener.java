package org.belrito.iris.voicemail;

/**
 * The voicemail screen, as the playback presenter sees it.
 */
interface PlaybackListener {

    /**
     * Playback started, paused, stopped or changed its audio route.
     */
    void notifyPlaybackChanged();

    /**
     * Whether playback goes to the loudspeaker rather than the earpiece.
     */
    boolean isSpeakerPreferred();
}
