/*
 * Binds a list of voicemails to expandable rows, one voicemail per row, and answers the file and
 * network questions the playback presenter asks. Each bind fills the summary views from the
 * voicemail and opens the details only for the row whose id equals expandedId. It then passes the
 * holder to the presenter, which sets the player controls and buttons. The adapter itself holds
 * only expandedId and one time string, and storing them changes nothing on screen: a row changes
 * only when it is bound again. Rows bound before setPresenter get no player state.
 */
package org.belrito.iris.voicemail;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.xsilibrary.core.Voicemail;
import com.bt.btcloudvoice.R;

import java.io.File;
import java.util.List;

import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.NetworkState;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

/**
 * Rows of the voicemail list: sender, length and a new-message mark. The expanded row also shows
 * the player (play button, seek bar and the shared time text) and the call, reply, mark and
 * delete buttons. The presenter binds the player state of each row.
 */
public class VoicemailListAdapter extends RecyclerView.Adapter<VoicemailListAdapter.VoicemailViewHolder> {

    /**
     * Used for the file path, the network check and the branding colours.
     */
    private final Context context;
    /**
     * Held by reference, not copied, so changes to the list show at the next bind and must go with
     * RecyclerView's notify calls.
     */
    private final List<Voicemail> voicemails;
    /**
     * One listener for every row's mark button; the tag set at each bind gives it that row's
     * holder.
     */
    private final View.OnClickListener clickListener;
    /**
     * Null until setPresenter; while it is null, rows bind without any player state.
     */
    private VoicemailPlaybackPresenter presenter;
    /**
     * Every row whose voicemail id equals this is expanded; a null value, or a voicemail with a
     * null id, never matches.
     */
    private String expandedId;
    /**
     * One text for the whole list, applied only to the expanded row; every other row shows "0:00".
     */
    private String timeText = "0:00";

    /**
     * The click listener is told of taps on the mark buttons; the presenter sets the other
     * buttons' listeners.
     */
    VoicemailListAdapter(Context context, List<Voicemail> voicemails, View.OnClickListener clickListener) {
        this.context = context;
        this.voicemails = voicemails;
        this.clickListener = clickListener;
    }

    void setPresenter(VoicemailPlaybackPresenter presenter) {
        // Takes effect at the next bind; rows already on screen keep what they were bound with.
        this.presenter = presenter;
    }

    /**
     * The row with this voicemail id shows its player and buttons; null collapses all rows.
     */
    void setExpandedId(String expandedId) {
        // Stores only; the old and new expanded rows change when they are bound again.
        this.expandedId = expandedId;
    }

    String getExpandedId() {
        return expandedId;
    }

    /**
     * The position text of the voicemail playing, shown in the expanded row.
     */
    void setTimeText(String timeText) {
        // Stores only, like setExpandedId; the expanded row shows the new text at its next bind.
        this.timeText = timeText;
    }

    /**
     * The downloaded file of the voicemail, or null when it isn't downloaded.
     */
    File getCachedMedia(Voicemail voicemail) {
        if (voicemail == null) {
            return null;
        }
        // The path is built by AppUtils from the voicemail's id and folder.
        File file = new File(AppUtils.getVoicemailFilePath(context, voicemail.getId(), voicemail.getFolder()));
        // A zero-length file counts as not downloaded, so an empty file on disk gives null just as
        // a missing one does.
        return file.exists() && file.length() > 0 ? file : null;
    }

    /**
     * Whether the voicemail can be downloaded now: it has an id and the network is up.
     */
    boolean isDownloadable(Voicemail voicemail) {
        // The id check comes first, so a null or empty id returns false without asking
        // NetworkState.
        return voicemail != null && !TextUtils.isEmpty(voicemail.getId())
                && NetworkState.getInstance().isConnected(context);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero rows.
        return voicemails != null ? voicemails.size() : 0;
    }

    @NonNull
    @Override
    public VoicemailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voicemail_item, parent, false);
        return new VoicemailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VoicemailViewHolder holder, int position) {
        Voicemail voicemail = voicemails.get(position);
        // Holders are recycled, so the bound voicemail and every view below are set again on each
        // bind rather than once.
        holder.voicemail = voicemail;
        holder.name.setText(getSenderName(voicemail));
        holder.name.setTextColor(BrandingHelper.resolveColor(context, R.color.PrimaryContentText));
        holder.length.setText(AudioRouter.formatTime(voicemail.getDuration()));
        holder.length.setTextColor(BrandingHelper.resolveColor(context, R.color.SecondaryContentText));
        // INVISIBLE, not GONE, so the mark keeps its space in the row when the message isn't new.
        holder.newMark.setVisibility(voicemail.isNew() ? View.VISIBLE : View.INVISIBLE);
        // Example: with expandedId "42", only rows whose id is "42" open their details; a row with
        // a null id stays collapsed.
        boolean expanded = voicemail.getId() != null && voicemail.getId().equals(expandedId);
        holder.details.setVisibility(expanded ? View.VISIBLE : View.GONE);
        if (presenter != null) {
            // Runs for collapsed rows too, after the details visibility is set.
            presenter.bindHolder(holder);
        }
        // Set after the presenter has run, so this text replaces anything the presenter wrote to
        // the time view.
        holder.timeText.setText(expanded ? timeText : "0:00");
        // The tag is the holder, so the shared listener can reach the row and its voicemail from
        // the clicked view.
        holder.markButton.setTag(holder);
        holder.markButton.setOnClickListener(clickListener);
    }

    /**
     * The sender's contact name, else the number, else the user id.
     */
    private static String getSenderName(Voicemail voicemail) {
        // The contact is looked up by the user id when there is one, else by the number.
        String id = !TextUtils.isEmpty(voicemail.getUserId()) ? voicemail.getUserId() : voicemail.getNumber();
        Contact2 contact = ContactsManager.getInstance().findContact(id);
        if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        // Example: an empty user id, the number "+15550101" and no contact found give "+15550101".
        // With both empty, the user id itself is returned, which may be empty or null.
        return !TextUtils.isEmpty(voicemail.getNumber()) ? voicemail.getNumber() : voicemail.getUserId();
    }

    /**
     * Looks up every view once, in the constructor. The adapter fills the voicemail and summary
     * views, and the getters give the presenter the player and the buttons.
     */
    public static class VoicemailViewHolder extends RecyclerView.ViewHolder {
        /**
         * Written by the adapter at each bind; the outer class sets this private field directly.
         */
        private Voicemail voicemail;
        private final TextView name;
        private final TextView length;
        private final View newMark;
        private final View details;
        private final View actionButton;
        private final ImageView playButton;
        private final SeekBar seekBar;
        private final TextView timeText;
        private final View callButton;
        private final View replyButton;
        private final Button markButton;
        private final View deleteButton;

        VoicemailViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            length = itemView.findViewById(R.id.length);
            newMark = itemView.findViewById(R.id.newMark);
            details = itemView.findViewById(R.id.details);
            // The view with the id player is exposed as the action button.
            actionButton = itemView.findViewById(R.id.player);
            playButton = itemView.findViewById(R.id.playButton);
            seekBar = itemView.findViewById(R.id.seekBar);
            timeText = itemView.findViewById(R.id.timeText);
            callButton = itemView.findViewById(R.id.callButton);
            replyButton = itemView.findViewById(R.id.replyButton);
            markButton = itemView.findViewById(R.id.markButton);
            deleteButton = itemView.findViewById(R.id.deleteButton);
        }

        /**
         * The voicemail last bound to this holder; it changes as the holder is recycled.
         */
        public Voicemail getVoicemail() {
            return voicemail;
        }

        public View getRowView() {
            return itemView;
        }

        /**
         * The player controls, disabled while the voicemail downloads.
         */
        public View getActionButton() {
            return actionButton;
        }

        public ImageView getPlayButton() {
            return playButton;
        }

        public SeekBar getSeekBar() {
            return seekBar;
        }

        public TextView getTimeText() {
            return timeText;
        }

        public View getCallButton() {
            return callButton;
        }

        public View getReplyButton() {
            return replyButton;
        }

        public Button getMarkButton() {
            return markButton;
        }

        public View getDeleteButton() {
            return deleteButton;
        }
    }
}
