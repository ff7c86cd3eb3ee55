/*
 * Plays voicemail files through one MediaPlayer held by a lazily created singleton, and every
 * method locks on that instance. play replaces any earlier player, prepares the file
 * asynchronously and, once it is prepared, marks it paused and reports onMediaReady; nothing is
 * heard until resume is called. The prepared and paused flags guard every MediaPlayer call, so
 * calls made before preparation or after stop return 0 or false, or do nothing. A playback error
 * or a failed open frees the player and reports onMediaError with the row and the path.
 */
package org.belrito.iris.voicemail;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.belrito.android.logging.Logger;

import java.io.IOException;

import org.belrito.iris.voicemail.VoicemailListAdapter.VoicemailViewHolder;

/**
 * Plays one voicemail file at a time. play prepares the file and reports onMediaReady; the
 * presenter then calls resume to start. release pauses, keeping the position for resume; stop
 * ends playback and frees the player.
 */
class VoicemailPlayer {

    private static final String TAG = "VoicemailPlayer";
    /**
     * Created on first use by getInstance; all callers share this one player.
     */
    private static VoicemailPlayer instance;

    /**
     * Null once stopped, and replaced on each play, which lets onPrepared tell the current player
     * from an older one.
     */
    private MediaPlayer player;
    /**
     * The callback of the latest play; stop doesn't clear it, so release can still report to it
     * afterwards.
     */
    private PlaybackCallback callback;
    /**
     * True only from onPrepared until stop; until it is set, MediaPlayer isn't queried.
     */
    private boolean prepared;
    /**
     * True from onPrepared until resume, and again after release pauses.
     */
    private boolean paused;

    static synchronized VoicemailPlayer getInstance() {
        if (instance == null) {
            instance = new VoicemailPlayer();
        }
        return instance;
    }

    synchronized boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    /**
     * Also true just after preparation, before the first resume, because onPrepared sets paused.
     */
    synchronized boolean isPaused() {
        return player != null && prepared && paused;
    }

    /**
     * The length of the prepared voicemail in milliseconds, 0 before it is prepared.
     */
    synchronized int getDuration() {
        // Returns 0 instead of asking MediaPlayer before preparation, when no duration is
        // available yet.
        return player != null && prepared ? player.getDuration() : 0;
    }

    synchronized long getPosition() {
        // The int position is widened to long; it is 0 before preparation and after stop.
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    synchronized void seekTo(int positionMs) {
        // A seek made before preparation is dropped, not remembered.
        if (player != null && prepared) {
            player.seekTo(positionMs);
        }
    }

    synchronized void resume() {
        // Does nothing before preparation or after stop, so a caller must wait for onMediaReady.
        if (player != null && prepared) {
            player.start();
            paused = false;
        }
    }

    synchronized void stop() {
        if (player != null) {
            // Releasing frees the native player, and nulling the field makes later calls see no
            // player.
            player.release();
            player = null;
        }
        // Both flags are reset even when there was no player, so after stop every query reports
        // not prepared.
        prepared = false;
        paused = false;
    }

    /**
     * Prepares the file for the row, in voice communication audio so that it follows the speaker
     * or earpiece routing.
     */
    synchronized void play(Context context, String path, PlaybackCallback callback, VoicemailViewHolder holder) {
        // Any earlier player is released first, so only one voicemail plays at a time.
        stop();
        this.callback = callback;
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        // The listeners capture this call's callback and holder, so each report names the row that
        // started this playback.
        mediaPlayer.setOnPreparedListener(mp -> onPrepared(mp, callback, holder));
        mediaPlayer.setOnCompletionListener(mp -> callback.onMediaComplete(holder));
        // Returning true marks the error as handled, so MediaPlayer doesn't go on to call the
        // completion listener.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Logger.e(TAG, "Playback error " + what + "/" + extra + " for " + path);
            stop();
            callback.onMediaError(holder, path);
            return true;
        });
        try {
            mediaPlayer.setDataSource(path);
            // Preparation is asynchronous; onPrepared runs later, through the prepared listener.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // setDataSource throws IOException for a path it can't open and runtime exceptions for
            // bad arguments or state. Either way the player is freed and the error is reported
            // while play still holds the lock.
            Logger.error(TAG, "Unable to open " + path, e);
            stop();
            callback.onMediaError(holder, path);
        }
    }

    private void onPrepared(MediaPlayer mediaPlayer, PlaybackCallback callback, VoicemailViewHolder holder) {
        synchronized (this) {
            // A prepare report from a player that a later play or stop has already replaced is
            // ignored.
            if (mediaPlayer != player) {
                return;
            }
            prepared = true;
            paused = true;
        }
        // Reported after the lock is released, so the callback's code doesn't run while holding
        // the player's lock.
        callback.onMediaReady(holder);
    }

    /**
     * Pauses the row's playback and reports onMediaPaused.
     */
    synchronized void release(VoicemailViewHolder holder) {
        // Pauses only when sound is playing; otherwise the position and the flags stay as they
        // are.
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            paused = true;
        }
        // onMediaPaused is reported even when nothing was playing, as long as some play has set a
        // callback.
        if (callback != null) {
            callback.onMediaPaused(holder);
        }
    }
}
