/*
 * Shows the voicemails in a swipe-to-refresh RecyclerView and runs every server operation as a
 * loader, with one loader id per operation. Each loader gets the voicemail's id and folder in its
 * arguments. Every result comes back to onLoadFinished: a list load refreshes the list, a download
 * resumes the waiting play, and any other successful change reloads the list. The finished loader
 * is then destroyed. The adapter and the playback presenter are built together in onViewCreated
 * over one shared list, and leaving the view stops the shared player.
 */
package org.belrito.iris.voicemail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.xsilibrary.core.Voicemail;
import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.DialManager;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.listeners.VoicemailPlayStateListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.voicemail.VoicemailListAdapter.VoicemailViewHolder;

/**
 * The visual voicemail list. Each XSI operation runs as a VoicemailLoader with the operation's
 * loader id: 1010 lists, 1011 marks read, 1012 marks unread, 1013 deletes one, 1014 downloads one
 * for playback, 1015 deletes all. A tap on a row opens its player and buttons; a long press offers
 * to delete all voicemails. Playing a new voicemail marks it read.
 */
public class VoiceMailFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener,
        VoicemailPlayStateListener, PlaybackListener, LoaderManager.LoaderCallbacks<Object>,
        SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "VoiceMailFragment";

    private static final int LOAD_LIST = 1010;
    private static final int MARK_READ = 1011;
    private static final int MARK_UNREAD = 1012;
    private static final int DELETE = 1013;
    private static final int DOWNLOAD = 1014;
    private static final int DELETE_ALL = 1015;
    private static final String ARG_ID = "voicemailId";
    private static final String ARG_FOLDER = "folder";

    /**
     * The adapter is built on this same list object, so it is changed in place and never replaced;
     * the rows reflect it once the presenter refreshes.
     */
    private final List<Voicemail> voicemails = new ArrayList<>();
    private VoicemailListAdapter adapter;
    private VoicemailPlaybackPresenter presenter;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;
    /**
     * The play button waiting for a download; it is set only in play and cleared after every
     * download result, so only one play waits at a time.
     */
    private View pendingPlayView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_superrecyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.voicemail), null, null, null, null);
        emptyView = view.findViewById(R.id.nothingView);
        ((TextView) view.findViewById(R.id.emptyText)).setText(R.string.no_voicemails);
        swipeRefresh = view.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(this);
        RecyclerView list = view.findViewById(R.id.recycler_view);
        list.setLayoutManager(new WrapContentLinearLayoutManager(getAppContext()));
        adapter = new VoicemailListAdapter(requireContext(), voicemails, this);
        // The presenter must exist before refreshContent runs, since the list result calls
        // presenter.refreshList.
        presenter = new VoicemailPlaybackPresenter(requireContext(), adapter, requireActivity(), this, this, this);
        presenter.setPlaybackListener(this);
        adapter.setPresenter(presenter);
        list.setAdapter(adapter);
        // The first load starts as soon as the view exists; its result uses swipeRefresh,
        // emptyView and presenter, which are all set above.
        refreshContent();
    }

    @Override
    public void onDestroyView() {
        // Stopping the shared player here keeps audio from playing on after its rows are gone.
        VoicemailPlayer.getInstance().stop();
        super.onDestroyView();
    }

    /**
     * Loads the list again from the server.
     */
    public void refreshContent() {
        if (swipeRefresh != null) {
            // The spinner is turned off in onLoadFinished, for list loads only.
            swipeRefresh.setRefreshing(true);
        }
        runLoader(LOAD_LIST, null);
    }

    @Override
    public void onRefresh() {
        refreshContent();
    }

    private void runLoader(int loaderId, Voicemail voicemail) {
        Bundle args = new Bundle();
        if (voicemail != null) {
            args.putString(ARG_ID, voicemail.getId());
            args.putInt(ARG_FOLDER, voicemail.getFolder());
        }
        // restartLoader drops any earlier loader with the same id, so a repeated request of one
        // kind replaces the first. Without a voicemail the bundle is empty, so the loader gets a
        // null id and folder 0, the default of Bundle.getInt.
        LoaderManager.getInstance(this).restartLoader(loaderId, args, this);
    }

    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        VoicemailLoader loader = new VoicemailLoader(requireContext());
        if (args != null) {
            loader.setVoicemailId(args.getString(ARG_ID));
            loader.setCacheType(args.getInt(ARG_FOLDER));
        }
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
        // A null result returns before destroyLoader, so the loader stays registered until the
        // next restartLoader with that id replaces it.
        VoicemailLoader.LoadResult result = (VoicemailLoader.LoadResult) data;
        if (result == null) {
            return;
        }
        switch (loader.getId()) {
            case LOAD_LIST:
                swipeRefresh.setRefreshing(false);
                // On failure the old list is kept and a toast is shown; a success with a null list
                // empties the list.
                if (result.isSuccess()) {
                    voicemails.clear();
                }
                if (result.isSuccess() && result.getVoicemails() != null) {
                    voicemails.addAll(result.getVoicemails());
                } else if (!result.isSuccess()) {
                    showMessage(R.string.voicemail_load_failed);
                }
                // Decided after the update, so a failed load over an already empty list still
                // shows the empty view.
                emptyView.setVisibility(voicemails.isEmpty() ? View.VISIBLE : View.GONE);
                presenter.refreshList();
                break;
            case DOWNLOAD:
                // The player is enabled again after every download result, success or not.
                presenter.setPlayButtonEnabledOnUiThread(true);
                // Playback resumes on the tapped button; a success with no waiting button plays
                // nothing.
                if (result.isSuccess() && pendingPlayView != null) {
                    presenter.onPlayClicked(pendingPlayView);
                } else if (!result.isSuccess()) {
                    showMessage(R.string.unable_to_download_voicemail);
                }
                pendingPlayView = null;
                break;
            default:
                // Mark read, mark unread, delete and delete all all end here; on success the whole
                // list is reloaded from the server rather than edited locally.
                if (result.isSuccess()) {
                    runLoader(LOAD_LIST, null);
                } else {
                    showMessage(R.string.voicemail_update_failed);
                }
                break;
        }
        // Destroying the finished loader means a later re-attach does not deliver this result
        // again.
        LoaderManager.getInstance(this).destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {
    }

    private void showMessage(int messageRes) {
        // getActivity is null once the fragment is detached; a result that arrives then shows no
        // message.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), messageRes, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Only views tagged with their row holder are handled; any other click is ignored.
        if (!(view.getTag() instanceof VoicemailViewHolder)) {
            return;
        }
        VoicemailViewHolder holder = (VoicemailViewHolder) view.getTag();
        Voicemail voicemail = holder.getVoicemail();
        int id = view.getId();
        // The row view is compared by identity before any id checks, so it toggles expansion
        // whatever its id.
        if (view == holder.getRowView()) {
            toggleExpanded(holder);
        } else if (id == R.id.playButton) {
            play(holder, view);
        } else if (id == R.id.callButton) {
            // With no number nothing is dialled and the user gets no message.
            if (!TextUtils.isEmpty(voicemail.getNumber())) {
                DialManager.getInstance().dialNumber(getActivity(), voicemail.getNumber(), 1);
            }
        } else if (id == R.id.replyButton) {
            reply(voicemail);
        } else if (id == R.id.markButton) {
            // A new voicemail is marked read and a read one unread, so the button toggles the
            // state; the list reloads on success to show the change.
            runLoader(voicemail.isNew() ? MARK_READ : MARK_UNREAD, voicemail);
        } else if (id == R.id.deleteButton) {
            AppUtils.showAlertDialog(getActivity(), getString(R.string.voicemail), getString(R.string.delete_voicemail_message),
                    getString(R.string.delete), getString(R.string.cancel), (dialog, which) -> {
                        // Only the positive button deletes; cancelling or dismissing the dialog
                        // does nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            runLoader(DELETE, voicemail);
                        }
                    });
        }
    }

    private void toggleExpanded(VoicemailViewHolder holder) {
        String voicemailId = holder.getVoicemail().getId();
        // Tapping the open row closes it and tapping another moves the opening there, so at most
        // one row is open; the voicemail id must not be null, since equals is called on it.
        adapter.setExpandedId(voicemailId.equals(adapter.getExpandedId()) ? null : voicemailId);
        // The selected holder follows the last tapped row, even when that tap closed it.
        presenter.setSelectedHolder(holder);
        presenter.refreshList();
    }

    /**
     * A downloaded voicemail plays at once; otherwise it is downloaded first, with the player
     * disabled meanwhile.
     */
    private void play(VoicemailViewHolder holder, View playButton) {
        presenter.setSelectedHolder(holder);
        // Cached media plays at once and downloadable media is fetched first; a voicemail that is
        // neither is ignored without a message.
        if (adapter.getCachedMedia(holder.getVoicemail()) != null) {
            presenter.onPlayClicked(playButton);
        } else if (adapter.isDownloadable(holder.getVoicemail())) {
            // Kept so onLoadFinished can start playback on this button once the download ends.
            pendingPlayView = playButton;
            presenter.setPlayButtonEnabledOnUiThread(false);
            runLoader(DOWNLOAD, holder.getVoicemail());
        }
    }

    /**
     * Opens a chat with the sender when the sender is a contact.
     */
    private void reply(Voicemail voicemail) {
        // The user id is preferred for the lookup; the number is used when the user id is empty.
        String senderId = !TextUtils.isEmpty(voicemail.getUserId()) ? voicemail.getUserId() : voicemail.getNumber();
        Contact2 contact = ContactsManager.getInstance().findContact(senderId);
        // Both a matching contact and a HomeScreenActivity host are needed; if either is missing,
        // the contact-not-found toast appears instead.
        if (contact != null && getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).launchNewChat(false, Collections.singletonList(contact), 2);
        } else {
            showMessage(R.string.contact_not_found);
        }
    }

    /**
     * A long press on a row offers to delete every voicemail.
     */
    @Override
    public boolean onLongClick(View view) {
        AppUtils.showAlertDialog(getActivity(), getString(R.string.voicemail), getString(R.string.delete_all_voicemails_message),
                getString(R.string.delete), getString(R.string.cancel), (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        runLoader(DELETE_ALL, null);
                    }
                });
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    /**
     * Playing a new voicemail marks it read.
     */
    @Override
    public void onChangeVoiceMailPlayState(Voicemail voicemail) {
        // Uses the same loader as the mark button, so the list reloads once the server confirms
        // the change.
        runLoader(MARK_READ, voicemail);
    }

    @Override
    public void notifyPlaybackChanged() {
        // Any playback or route change redraws the rows through the presenter.
        presenter.refreshList();
    }

    /**
     * Voicemails play aloud, like other recordings; a wired headset takes the audio when plugged
     * in.
     */
    @Override
    public boolean isSpeakerPreferred() {
        // Returns true on every call, so the presenter always gets the loudspeaker as the
        // preferred route.
        return true;
    }
}
