/*
 * Connects rows of the voicemail list to the shared VoicemailPlayer. bindHolder sets each row's
 * buttons, seek bar and listeners from the current voicemail and the player state, while
 * onPlayClicked routes audio, takes focus and starts, resumes or stops playback. Player callbacks
 * for ready, complete, error and pause are moved onto the UI thread before they touch views, and
 * progressUpdater polls the player every 500 ms into progressModel and the adapter.
 * currentVoicemail, selectedHolder, seeking and progressModel are shared by these paths, and
 * setSelectedHolder and setPlaybackListener should be called before the first play click.
 */
package org.belrito.iris.voicemail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.core.Voicemail;
import com.bt.btcloudvoice.R;

import java.io.File;

import org.belrito.iris.contacts.ErrorLogManager;
import org.belrito.iris.datamodel.AppNotification;
import org.belrito.iris.listeners.VoicemailPlayStateListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.FileProviderAuthorities;
import org.belrito.iris.voicemail.VoicemailListAdapter.VoicemailViewHolder;

public class VoicemailPlaybackPresenter implements Handler.Callback, PlaybackCallback {

    public static final String TAG = "g";
    private VoicemailListAdapter adapter;
    private Thread progressThread = null;
    /**
     * True while the user drags a seek bar; progressUpdater stops rescheduling itself until the
     * drag ends.
     */
    private boolean seeking;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;
    private VoicemailPlayStateListener playStateListener;
    private AudioManager audioManager;
    /**
     * The voicemail whose row shows live progress; it is set on every play click and cleared by
     * resetPlayback.
     */
    private Voicemail currentVoicemail;
    private FragmentActivity activity;
    /**
     * Set from outside through setSelectedHolder. Highlighting, enabling the play button and focus
     * loss all act on this row, which need not be the row that was just clicked.
     */
    private VoicemailViewHolder selectedHolder;
    private Context context;
    /**
     * Progress and time text of the current voicemail, copied into its row each time that row is
     * bound.
     */
    private PlaybackProgress progressModel;
    private PlaybackListener playbackListener;
    /**
     * Bound to the looper of the thread that builds the presenter, and used only to post and
     * cancel progressUpdater.
     */
    private Handler handler;

    VoicemailPlaybackPresenter(Context context, VoicemailListAdapter adapter,
                               FragmentActivity activity, View.OnClickListener clickListener,
                               View.OnLongClickListener longClickListener,
                               VoicemailPlayStateListener playStateListener
    ){
        Logger.debug(TAG, "[VM] new instance created");
        this.activity = activity;
        this.context = context;
        this.adapter = adapter;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playStateListener = playStateListener;
        progressModel = new PlaybackProgress();
        handler      = new Handler(this);
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private boolean isCurrentVoicemail(Voicemail voicemail) {
        // Ids are compared ignoring case, and a null on either side means not current.
        return currentVoicemail != null && voicemail != null && voicemail.getId().equalsIgnoreCase(currentVoicemail.getId());
    }

    void bindHolder(VoicemailViewHolder holder) {
        Voicemail voicemail = holder.getVoicemail();
        if (isCurrentVoicemail(voicemail)) {
            if (VoicemailPlayer.getInstance().isPlaying()) {
                holder.getPlayButton().setSelected(true);
            } else {
                holder.getPlayButton().setSelected(false);
            }
            // Restores the saved time and progress when the current row is bound again, e.g. after
            // scrolling back to it.
            adapter.setTimeText(progressModel.getTimeText());
            holder.getSeekBar().setProgress(progressModel.getProgress());
        } else {
            holder.getSeekBar().setProgress(0);
            boolean bIsPaused = VoicemailPlayer.getInstance().isPaused();
            // The adapter's time text is reset only when the player is idle, so binding another
            // row does not wipe the time of the active playback.
            if (!VoicemailPlayer.getInstance().isPlaying() && !bIsPaused) {
                adapter.setTimeText("0:00");
            }
            holder.getPlayButton().setSelected(false);
        }
        // A current voicemail that is neither playing nor paused, as between a play click and
        // media ready, still shows its button as selected.
        if (isCurrentVoicemail(voicemail) && !VoicemailPlayer.getInstance().isPlaying() && !VoicemailPlayer.getInstance().isPaused()) {
            holder.getPlayButton().setSelected(true);
        }
        if (voicemail != null) {
            // The mark button offers the opposite of the voicemail's current read state.
            if (voicemail.isNew()) {
                holder.getMarkButton().setText(context.getString(R.string.voicemail_action_button_mark_read));
            } else {
                holder.getMarkButton().setText(context.getString(R.string.voicemail_action_button_mark_new));
            }

        }
        holder.getPlayButton().setOnClickListener(this.clickListener);
        AppUtils.tintDrawable(holder.getSeekBar().getProgressDrawable(), R.color.PrimaryButton);
        holder.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
                // Cancels queued updates so the updater does not overwrite the seek bar while it
                // is being dragged.
                handler.removeCallbacks(progressUpdater);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // Restarts polling right away.
                handler.post(progressUpdater);
                if (!VoicemailPlayer.getInstance().isPlaying() && !VoicemailPlayer.getInstance().isPaused()) {
                    // When nothing is loaded, releasing the thumb resets the row instead of
                    // seeking.
                    resetPlaybackOnUiThread();
                } else {
                    progressModel.setProgress(seekBar.getProgress());

                    if (VoicemailPlayer.getInstance().getDuration() != 0) {
                        // Converts the percentage into a player position, e.g. duration 30000 and
                        // progress 40 give 12000. A zero duration skips the seek, and a paused
                        // voicemail resumes after seeking.
                        VoicemailPlayer.getInstance().seekTo(VoicemailPlayer.getInstance().getDuration() *
                                seekBar.getProgress() / 100);
                        VoicemailPlayer.getInstance().resume();
                    }
                }
            }
        });

        // Rows without cached or downloadable media are dimmed and not clickable
        if (this.adapter.getCachedMedia(voicemail) != null || this.adapter.isDownloadable(voicemail)) {
            holder.getRowView().setOnClickListener(clickListener);
            holder.getRowView().setOnLongClickListener(longClickListener);
            holder.getRowView().setAlpha(1.0F);
        } else {
            holder.getRowView().setOnClickListener(null);
            holder.getRowView().setOnLongClickListener(null);
            holder.getRowView().setAlpha(0.2F);
        }

        // Each clickable view carries its holder as its tag, which onPlayClicked and the click
        // listeners read back.
        holder.getRowView().setTag(holder);
        holder.getCallButton().setTag(holder);
        holder.getCallButton().setOnClickListener(clickListener);
        holder.getReplyButton().setOnClickListener(clickListener);
        holder.getReplyButton().setTag(holder);
        holder.getPlayButton().setTag(holder);
        holder.getDeleteButton().setOnClickListener(clickListener);
        holder.getDeleteButton().setTag(holder);
    }

    @Override
    public void onMediaReady(final VoicemailViewHolder holder) {
        Logger.debug(TAG, "[VM] Media Ready");
        // Callbacks that arrive after the activity is gone are ignored.
        if (this.activity == null) {
            return;
        }
        // Player callbacks may arrive off the UI thread, so the view work is posted to it.
        activity.runOnUiThread(() -> startPlayback(holder));
    }

    private void startPlayback(VoicemailViewHolder holder){
        Logger.info(TAG, "[VM] onMediaReadyListner");
        // The first progress update runs on a new thread; from there progressUpdater reposts
        // itself through handler.
        progressThread = new Thread(progressUpdater);
        progressThread.start();
        // The player is resumed once its media reports ready.
        VoicemailPlayer.getInstance().resume();
        if (playStateListener != null) {
            Voicemail voicemail = holder.getVoicemail();
            if (voicemail != null) {
                // The state listener is told only for voicemails flagged new.
                if (voicemail.isNew()) {
                    playStateListener.onChangeVoiceMailPlayState(voicemail);
                }
            }
        }
        if (playbackListener != null) {
            playbackListener.notifyPlaybackChanged();
        }
    }

    @Override
    public void onMediaComplete(VoicemailListAdapter.VoicemailViewHolder holder) {
        Logger.debug(TAG, "[VM] Media Complete");
        if (this.activity == null) {
            return;
        }
        activity.runOnUiThread(() -> onPlaybackFinished());
    }

    private void onPlaybackFinished(){
        // Shows the row as full for one second before resetPlaybackOnUiThread clears it.
        progressModel.setProgress(100);
        adapter.notifyDataSetChanged();
        // This new Handler uses the UI thread's looper, because the method is reached through
        // runOnUiThread.
        new Handler().postDelayed(this::resetPlaybackOnUiThread, 1000);
        releaseAudioFocus();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (playbackListener != null) {
            playbackListener.notifyPlaybackChanged();
        }
    }

    @Override
    public void onMediaError(VoicemailListAdapter.VoicemailViewHolder holder, String mediaPath) {
        Logger.debug(TAG, "[VM] Media Error");
        if (this.activity == null) {
            return;
        }
        activity.runOnUiThread(() -> showPlaybackError(mediaPath));
    }

    private void showPlaybackError(String mediaPath){
        resetPlaybackOnUiThread();
        releaseAudioFocus();
        // With a media path, offers to open the file in another app; without one, adds an app
        // notification instead.
        if (!TextUtils.isEmpty(mediaPath)) {
            AppUtils.showAlertDialog(activity, context.getString(R.string.unable_to_play_voicemail), context.getString(R.string.play_voicemail_other_app),
                    context.getString(R.string.ok), context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Only the positive button opens the file; cancel just dismisses
                                // the dialog.
                                openMedia(mediaPath);
                            }
                        }
                    });
        } else {
            AppNotification appNotification = new AppNotification(1013,
                    context.getString(R.string.unable_to_play_voicemail), System.currentTimeMillis());
            ErrorLogManager.getInstance().addNotification(appNotification);
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (playbackListener != null) {
            playbackListener.notifyPlaybackChanged();
        }
    }

    void resetPlaybackOnUiThread(){
        if (this.activity == null) {
            return;
        }
        activity.runOnUiThread(() -> resetPlayback());
    }

    private void resetPlayback(){
        // Clearing currentVoicemail makes every row bind as not current on the refresh below.
        this.currentVoicemail = null;
        progressModel.setProgress(0);
        progressModel.setTimeText("0:00");
        adapter.notifyDataSetChanged();
        handler.removeCallbacks(progressUpdater);
        VoicemailPlayer.getInstance().stop();
        clearHighlight();
    }


    void setPlayButtonEnabledOnUiThread(boolean enabled){
        activity.runOnUiThread(() -> setPlayButtonEnabled(enabled));
    }

    private void setPlayButtonEnabled(boolean enabled){
        if (this.selectedHolder != null) {
            this.selectedHolder.getActionButton().setEnabled(enabled);
            // A disabled button is drawn half transparent.
            float alpha = enabled ? 1.0f : 0.5f;
            this.selectedHolder.getActionButton().setAlpha(alpha);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMediaPaused(VoicemailViewHolder holder) {
        Logger.debug(TAG, "[VM] Media Paused");
        activity.runOnUiThread(() -> onPlaybackPaused(holder));
    }

    private void onPlaybackPaused(VoicemailViewHolder holder){
        releaseAudioFocus();
        // Polling stops while playback is paused; onPlayClicked posts it again on resume.
        handler.removeCallbacks(this.progressUpdater);
        if (holder != null) {
            holder.getPlayButton().setSelected(false);
        }
        if (playbackListener != null) {
            playbackListener.notifyPlaybackChanged();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returns false for every message; the handler is used only to run posted runnables.
        return false;
    }

    void refreshList() {
        adapter.notifyDataSetChanged();
    }

    private void releaseAudioFocus() {
        if (audioManager == null) {
            // If the field is null, the manager is fetched again from the given context.
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            // Undoes the communication mode set by onPlayClicked.
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (audioManager == null) {
                audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            }
        }
    }

    private boolean isWiredHeadsetConnected() {
        return audioManager != null && audioManager.isWiredHeadsetOn();
    }

    boolean isSpeakerOn(){
        if (audioManager != null) {
            return audioManager.isSpeakerphoneOn();
        } else {
            return false;
        }
    }

    void onPlayClicked(View view) {
        // The clicked view's tag is the holder set in bindHolder.
        VoicemailViewHolder holder = (VoicemailViewHolder) view.getTag();
        // Set before the button state is checked, so it also changes on a stop click.
        this.currentVoicemail = holder.getVoicemail();

        // A route is chosen only when no wired headset is plugged in and the speaker is not
        // already routed, and the listener's preference picks speaker or earpiece.
        // playbackListener is used here without a null check, so it must already be set.
        if (!isWiredHeadsetConnected() && !AudioRouter.isSpeakerRouted()) {
            if (this.playbackListener.isSpeakerPreferred()) {
                AudioRouter.routeToSpeaker(audioManager, playbackListener);
            } else {
                AudioRouter.routeToEarpiece(audioManager, playbackListener);
            }
        }
        // An unselected button means start or resume; a selected one means stop.
        if (!view.isSelected()) {
            if (this.activity != null) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            view.setSelected(true);

            // Requests transient focus on the music stream; if focus is lost for good,
            // audioFocusListener takes over.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            audioManager.setSpeakerphoneOn(AudioRouter.isSpeakerRouted());
            // Ends in communication mode, which releaseAudioFocus and the stop branch below set
            // back to normal.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // A paused player is resumed in place and polling restarts. Otherwise the file is
            // played from the path built from the voicemail's id and folder, using the same helper
            // the loader uses when downloading.
            if (VoicemailPlayer.getInstance().isPaused()) {
                VoicemailPlayer.getInstance().resume();
                handler.post(progressUpdater);
                if (playbackListener != null) {
                    playbackListener.notifyPlaybackChanged();
                }
            } else {
                String voicemailPath = AppUtils.getVoicemailFilePath(context, currentVoicemail.getId(),
                        currentVoicemail.getFolder());
                // An empty path starts nothing, although the button stays selected.
                if (!TextUtils.isEmpty(voicemailPath)) {
                    VoicemailPlayer.getInstance().play(context, voicemailPath, this, holder);

                }
                Logger.debug(TAG, "[VM] voicemailPlaying:" + currentVoicemail.getId());
            }

            highlightSelected();
        } else {
            if (this.activity != null) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            view.setSelected(false);
            // Stopping releases the player for this holder rather than pausing it.
            VoicemailPlayer.getInstance().release(holder);
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            clearHighlight();
        }
    }

    private void highlightSelected() {
        if (getSelectedHolder() != null) {
            AppUtils.tintImage(getSelectedHolder().getPlayButton(), R.color.PrimaryButton);
            getSelectedHolder().getTimeText().setTextColor(BrandingHelper.resolveColor(context, R.color.PrimaryButton));
        }
    }

    private void clearHighlight() {
        if (getSelectedHolder() != null) {
            AppUtils.tintImage(getSelectedHolder().getPlayButton(), R.color.SecondaryContentText);
            getSelectedHolder().getTimeText().setTextColor(BrandingHelper.resolveColor(context, R.color.SecondaryContentText));
        }
    }

    void refreshOnUiThread(){
        if (this.activity == null) {
            return;
        }
        activity.runOnUiThread(() -> refreshPlaybackState());
    }

    private void refreshPlaybackState(){
        adapter.notifyDataSetChanged();

        // Turns speaker routing off, so the next play click chooses a route again.
        AudioRouter.setSpeakerRouting(false);
        // Resets the row one second later, as on completion.
        new Handler().postDelayed(this::resetPlaybackOnUiThread, 1000);

        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (audioManager == null) {
                audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            }
        }
        clearHighlight();
    }

    VoicemailViewHolder getSelectedHolder() {
        return selectedHolder;
    }

    void setSelectedHolder(VoicemailViewHolder selectedHolder) {
        this.selectedHolder = selectedHolder;
    }

    void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs first on progressThread and later on handler's looper; adapter views are
            // refreshed only through runOnUiThread.
            long position = VoicemailPlayer.getInstance().getPosition();
            // The duration counts only while a voicemail is playing or paused, and is 0 otherwise.
            int duration = VoicemailPlayer.getInstance().isPlaying() || VoicemailPlayer.getInstance().isPaused() ?
                    VoicemailPlayer.getInstance().getDuration() : 0;

            if (duration != 0) {
                AudioRouter.updateDuration(duration);
            }

            // If there is no current voicemail, or the position is past the voicemail's own
            // duration, the row shows progress 1 and "0:00".
            if (currentVoicemail == null || position > currentVoicemail.getDuration()) {
                progressModel.setProgress(1);
                progressModel.setTimeText("0:00");
            } else {
                String timeText = AudioRouter.formatTime(position);
                progressModel.setTimeText(timeText);
                int progress = AudioRouter.computeProgress(position, duration);
                progressModel.setProgress(progress);
            }
            adapter.setTimeText(progressModel.getTimeText());
            // Reschedules itself every 500 ms until a drag starts or resetPlayback removes it.
            if (!seeking) {
                handler.postDelayed(this, 500);
                if (activity != null) {
                    activity.runOnUiThread(()-> notifyAdapterChanged());

                }
            }
        }

        private void notifyAdapterChanged(){
            adapter.notifyDataSetChanged();
        }
    };

    private AudioManager.OnAudioFocusChangeListener audioFocusListener  = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int state) {
            // Only permanent loss gets a response, and transient losses are ignored. On loss, the
            // selected row's play button is clicked through its click listener.
            if (state == AudioManager.AUDIOFOCUS_LOSS) {
                audioManager.abandonAudioFocus(audioFocusListener);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                if (selectedHolder != null) {
                    selectedHolder.getPlayButton().performClick();
                }
            }
        }
    };

    private void openMedia(String mediaPath) {
        Uri uri = Uri.parse(mediaPath);
        String type;
        // Content URIs get their type from the resolver. Anything else is treated as a file path
        // and shared through FileProvider, with a type taken from the extension, e.g. a path
        // ending in .MP3 gives extension MP3, looked up as mp3.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            type = context.getContentResolver().getType(uri);
        } else {
            File file = new File(mediaPath);
            uri = FileProvider.getUriForFile(context, FileProviderAuthorities.getAuthority(context), file);
            String fileName = Uri.fromFile(file).toString();
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            if (!TextUtils.isEmpty(extension)) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                type = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());
            } else {
                type = null;
            }
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, type);
        // The receiving app needs this read grant to open the FileProvider URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppUtils.startExternalActivity(intent);
    }
}
