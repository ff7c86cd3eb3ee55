/*
 * Opens one conversation from a MessageBean and loads its thread by window id through the
 * ViewModel. showThread turns the thread into plain strings. A room join goes through HttpManager
 * with this fragment as the callback; on success it sets the current room and reloads the thread.
 * A reply is sent without a callback, the field is cleared, and the thread is reloaded a second
 * later. querySelected makes the search text place only the first load.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.belrito.iris.callbacks.DayViewListener;
import org.belrito.iris.contacts.MucInfoHelper;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.viewmodel.MessageThreadViewModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One conversation, opened with one of its messages ("message"): its messages and room events in
 * order, and a field to send a reply. "queryString", the search that led here, selects the first
 * message that contains it; "actionString" "join" joins the conversation's room on opening.
 */
public class ModalFragment extends BaseFragment implements Callback<UMSResponse> {

    public static final String TAG = "ModalFragment";

    /**
     * Null when no "message" argument is given. Then the thread never loads, the title is empty,
     * and join and reply do nothing.
     */
    private MessageBean messageBean;
    private ArrayAdapter<String> adapter;
    private ListView list;
    private EditText replyText;
    /**
     * False until the first thread is shown.
     */
    private boolean querySelected;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_thread, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        messageBean = (MessageBean) args.getSerializable("message");
        setToolbarTitle(getPartner(), null, null, null, null);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list = view.findViewById(R.id.list);
        list.setAdapter(adapter);
        replyText = view.findViewById(R.id.chatReplyText);
        view.findViewById(R.id.chatSendButton).setOnClickListener(v -> sendReply());
        if (messageBean != null) {
            ViewModelProviders.of(this).get(MessageThreadViewModel.class).loadThread(messageBean.getWindowId())
                    .observe(getViewLifecycleOwner(), this::showThread);
        }
        // The join is requested after the thread observer is set up, so the thread is already
        // loading when the join answer arrives.
        if ("join".equals(args.getString("actionString"))) {
            joinRoom();
        }
    }

    public MessageBean getMessageBean() {
        return messageBean;
    }

    /**
     * Joins the room of this conversation; once in, it becomes the current room.
     */
    public void joinRoom() {
        if (messageBean != null) {
            HttpManager.getInstance().joinRoom(messageBean.getWindowId(), new MUCJoinRoomRequest(), this);
        }
    }

    @Override
    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
        if (response.isSuccessful()) {
            // messageBean is non-null here because joinRoom sends a request only when it is.
            MucInfoHelper.getInstance().setCurrentRoomId(messageBean.getWindowId());
            runOnUiThread(this::loadThread);
        } else {
            runOnUiThread(() -> showError());
        }
    }

    @Override
    public void onFailure(Call<UMSResponse> call, Throwable t) {
        runOnUiThread(() -> showError());
    }

    private void showError() {
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.unable_to_process, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadThread() {
        // The reload may run a second after sending, when the view may already be gone.
        if (messageBean == null || getView() == null) {
            return;
        }
        ViewModelProviders.of(this).get(MessageThreadViewModel.class).loadThread(messageBean.getWindowId());
    }

    private void showThread(List<DayViewListener> items) {
        adapter.clear();
        if (items != null) {
            for (DayViewListener item : items) {
                if (item instanceof MessageBean) {
                    MessageBean message = (MessageBean) item;
                    // Messages are shown as "sender: body", and room events are converted from
                    // HTML to plain text. Other item types are left out, so row positions follow
                    // only these two kinds.
                    adapter.add(message.getSender() + ": " + message.getBody());
                } else if (item instanceof MUCInfo) {
                    adapter.add(Html.fromHtml(MucInfoHelper.getInstance().getRoomInfoText((MUCInfo) item)).toString());
                }
            }
        }
        // The search only places the first load; later loads show the newest message.
        selectQuery(querySelected || getArguments() == null ? null : getArguments().getString("queryString"));
        querySelected = true;
    }

    private void selectQuery(String query) {
        if (TextUtils.isEmpty(query)) {
            list.setSelection(adapter.getCount() - 1);
            return;
        }
        // The first row containing the query wins, compared case-insensitively against the
        // rendered text, sender prefix included. For example, "bob" matches "Bob: hi". With no
        // match, the selection is left unchanged.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
                list.setSelection(i);
                return;
            }
        }
    }

    /**
     * The reply goes to the conversation's partner, in the conversation's window; it is stored
     * locally when sent, and the thread is read again shortly after.
     */
    private void sendReply() {
        String body = replyText.getText().toString().trim();
        // Empty or whitespace-only replies are not sent.
        if (TextUtils.isEmpty(body) || messageBean == null) {
            return;
        }
        Message message = new Message();
        message.setBody(body);
        message.setFrom(HttpManager.getInstance().getUsername());
        message.setTo(getPartner());
        message.setType(messageBean.getType());
        message.setWindowId(messageBean.getWindowId());
        // Sent without a callback, so the reply appears on screen only through the delayed reload
        // below.
        HttpManager.getInstance().sendMessage(new SendMessageRequest(message));
        replyText.setText("");
        // Posted on the list view to run 1000 ms later; loadThread's own check covers leaving the
        // screen within that second.
        list.postDelayed(this::loadThread, 1000);
    }

    private String getPartner() {
        if (messageBean == null) {
            return "";
        }
        // The same partner rule as in the conversation list: the recipient if the user sent the
        // message, otherwise the sender.
        return messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
    }
}
