/*
 * Keeps two static values behind class-level locks: the chosen audio route and the length of the
 * current voicemail. It also offers pure helpers for the time and progress texts. Routing first
 * records the choice, then switches the AudioManager's speakerphone when one is given, and only
 * then notifies the listener. Because of that order, a screen that redraws on the notice already
 * reads the new route.
 */
package org.belrito.iris.voicemail;

import android.media.AudioManager;

import java.util.Locale;

/**
 * Where voicemail audio goes (loudspeaker or earpiece), the length of the voicemail playing, and
 * the time and progress texts derived from a position.
 */
final class AudioRouter {

    /**
     * Read and written only through the synchronized accessors, so callers on different threads
     * see the latest route.
     */
    private static boolean speakerRouted;
    private static int duration;

    private AudioRouter() {
    }

    static synchronized boolean isSpeakerRouted() {
        return speakerRouted;
    }

    static synchronized void setSpeakerRouting(boolean speaker) {
        speakerRouted = speaker;
    }

    static void routeToSpeaker(AudioManager audioManager, PlaybackListener listener) {
        route(audioManager, listener, true);
    }

    static void routeToEarpiece(AudioManager audioManager, PlaybackListener listener) {
        route(audioManager, listener, false);
    }

    private static void route(AudioManager audioManager, PlaybackListener listener, boolean speaker) {
        setSpeakerRouting(speaker);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(speaker);
        }
        if (listener != null) {
            listener.notifyPlaybackChanged();
        }
    }

    /**
     * The length of the voicemail playing, in milliseconds.
     */
    static synchronized void updateDuration(int durationMs) {
        duration = durationMs;
    }

    /**
     * A position in milliseconds as minutes and seconds, e.g. 65000 gives "1:05".
     */
    static String formatTime(long positionMs) {
        long seconds = positionMs / 1000;
        // Integer division drops partial seconds, e.g. 65999 ms is 65 s and gives "1:05"; minutes
        // are not capped, so one hour shows as "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The position as a percentage of the duration; 0 when the duration is unknown.
     */
    static int computeProgress(long positionMs, int durationMs) {
        if (durationMs <= 0) {
            return 0;
        }
        // The product is long and is taken before dividing, so precision is kept, e.g. 30000 of
        // 120000 gives 25; the cap keeps the value at 100 once the position passes the duration.
        return (int) Math.min(100, positionMs * 100 / durationMs);
    }
}
