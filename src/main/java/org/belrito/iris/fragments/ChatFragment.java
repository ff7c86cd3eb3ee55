/*
 * Either hands the whole screen to the messaging module for an existing conversation, or sets up a
 * compose form. In the compose case, the members argument fills the recipients list and the shown
 * names. When there are no members, the typed address field is shown instead. Tapping send builds
 * one message per recipient, sends each through HttpManager, and pops the back stack.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.repository.ScfModuleManager;

/**
 * A new chat. With "conversation_id" it shows that conversation of the messaging module.
 * Otherwise it writes to the given "members" (contacts or ids), or to an address typed in, with
 * "shared_text" as the first message; the message is sent to each recipient.
 */
public class ChatFragment extends BaseFragment {

    public static final String TAG = "ChatFragment";

    /**
     * Filled in onViewCreated from "members". It is cleared first, so recreating the view does not
     * duplicate entries.
     */
    private final List<String> recipients = new ArrayList<>();
    private EditText toText;
    private EditText bodyText;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.new_chat), null, null, null, null);
        // Missing arguments are treated as an empty bundle, so every lookup below returns null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String conversationId = args.getString("conversation_id");
        // In this mode toText and bodyText stay unset and the send button is never wired.
        if (!TextUtils.isEmpty(conversationId)) {
            view.findViewById(R.id.chatCompose).setVisibility(View.GONE);
            ScfModuleManager.getInstance().showFragment(conversationId, getChildFragmentManager());
            return;
        }
        List<String> names = new ArrayList<>();
        recipients.clear();
        // A Contact2 adds its id to recipients and its display name to names; any other non-null
        // item adds its toString to both; nulls are skipped. For example, [contact, "x@y"] gives
        // recipients [the contact's id, "x@y"] and the shown text "its display name, x@y".
        List<?> members = (List<?>) args.getSerializable("members");
        if (members != null) {
            for (Object member : members) {
                if (member instanceof Contact2) {
                    recipients.add(((Contact2) member).getContactId());
                    names.add(((Contact2) member).getDisplayName());
                } else if (member != null) {
                    recipients.add(member.toString());
                    names.add(member.toString());
                }
            }
        }
        toText = view.findViewById(R.id.chatTo);
        TextView membersText = view.findViewById(R.id.chatMembers);
        membersText.setText(TextUtils.join(", ", names));
        // With members the names are shown and the address field hidden; with none it is the
        // reverse.
        membersText.setVisibility(recipients.isEmpty() ? View.GONE : View.VISIBLE);
        toText.setVisibility(recipients.isEmpty() ? View.VISIBLE : View.GONE);
        bodyText = view.findViewById(R.id.chatBody);
        // A missing "shared_text" leaves the body empty.
        bodyText.setText(args.getString("shared_text"));
        view.findViewById(R.id.chatSend).setOnClickListener(v -> send());
    }

    private void send() {
        List<String> to = new ArrayList<>(recipients);
        // The typed address is used only when there are no members.
        if (to.isEmpty() && !TextUtils.isEmpty(toText.getText().toString().trim())) {
            to.add(toText.getText().toString().trim());
        }
        String body = bodyText.getText().toString().trim();
        // With no recipient or a blank body nothing is sent and the screen stays open.
        if (to.isEmpty() || TextUtils.isEmpty(body)) {
            return;
        }
        // Each recipient gets its own message, with the recipient as both "to" and window id, and
        // type "chat".
        for (String recipient : to) {
            Message message = new Message();
            message.setBody(body);
            message.setFrom(HttpManager.getInstance().getUsername());
            message.setTo(recipient);
            message.setType("chat");
            message.setWindowId(recipient);
            HttpManager.getInstance().sendMessage(new SendMessageRequest(message));
        }
        // The screen closes right after the requests are handed over, without waiting for their
        // outcome.
        getParentFragmentManager().popBackStack();
    }
}
