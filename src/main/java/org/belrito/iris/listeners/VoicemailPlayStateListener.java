/*
 * One call per start, carrying the voicemail that is now playing.
 */
package org.belrito.iris.listeners;

import com.belrito.android.xsilibrary.core.Voicemail;

/**
 * Told when playback of a voicemail starts.
 */
public interface VoicemailPlayStateListener {

    void onChangeVoiceMailPlayState(Voicemail voicemail);
}
