/*
 * Shows the names of one room's participants in a dialog. onViewCreated reads the arguments, sets
 * up the title and an empty adapter, then starts the participant request with this fragment as its
 * callback. onResponse turns the answer into display names and swaps them into the adapter on the
 * UI thread. The adapter is created in onViewCreated, so a response is only applied while a view
 * exists. Closing the dialog is passed on to the listener given through setDismissListener.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.http.HttpManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The participants of the room "roomId", fetched from the messaging server. "toolbartitle" names
 * the room; "ShowSticky" keeps the name shown above the list. The dismiss listener is told when
 * the screen closes.
 */
public class ParticipantsFragment extends BaseDialogFragment implements Callback<MUCParticipantList> {

    public static final String TAG = "ParticipantsFragment";

    /**
     * Optional; onDismiss skips it when null, so it can be set at any time before the dialog
     * closes.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private ArrayAdapter<String> adapter;

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_participants, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments become an empty bundle, so the title is null, the title row is hidden
        // and no request is made.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        TextView title = view.findViewById(R.id.participantsTitle);
        title.setText(args.getString("toolbartitle"));
        title.setVisibility(args.getBoolean("ShowSticky", false) ? View.VISIBLE : View.GONE);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = view.findViewById(R.id.list);
        // The empty text stays visible until the response fills the adapter, and also when the
        // answer has no participants.
        list.setEmptyView(view.findViewById(R.id.emptyText));
        list.setAdapter(adapter);
        String roomId = args.getString("roomId");
        // With no room id nothing is fetched and the list stays empty.
        if (!TextUtils.isEmpty(roomId)) {
            HttpManager.getInstance().getParticipantList(roomId, this);
        }
    }

    @Override
    public void onResponse(Call<MUCParticipantList> call, Response<MUCParticipantList> response) {
        List<String> names = new ArrayList<>();
        if (response.body() != null && response.body().getParticipants() != null) {
            for (MUCParticipant participant : response.body().getParticipants()) {
                // The first name is preferred; a participant with first name "" and nickname
                // "guest7" is listed as "guest7".
                names.add(TextUtils.isEmpty(participant.getFirstName()) ? participant.getNickname() : participant.getFirstName());
            }
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // The response may arrive after the view is gone; the adapter is then left alone.
                if (getView() != null) {
                    // Clearing first replaces the rows rather than appending, so a repeated
                    // response does not duplicate names.
                    adapter.clear();
                    adapter.addAll(names);
                }
            });
        }
    }

    @Override
    public void onFailure(Call<MUCParticipantList> call, Throwable t) {
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
