/*
 * Data flows one way. The ViewModel's LiveData feeds showMessages, which refills the full messages
 * list. showRows then filters that list into shown and rows, which stay index-aligned for the
 * adapter. Reloads come from three places: the database content observer, which is registered only
 * between onStart and onStop; the first resume after the activity calls setChatOpened(true); and
 * onPendingRefresh. The activity drives search through filterMessages, dismissSearch and
 * setSearchActive, and every filter change re-derives the rows from messages without reloading.
 */
package org.belrito.iris.fragments;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.viewmodel.MessageThreadViewModel;

/**
 * The conversations: one row per conversation with its partner and last message. A tap opens
 * the conversation, the button starts a new chat. The activity's search text filters the rows.
 */
public class MessagesFragment extends BaseFragment {

    public static final String TAG = "MessagesFragment";

    /**
     * The chat type of a new chat started from the button: one to one.
     */
    private static final int CHAT_TYPE_SINGLE = 1;

    /**
     * Every loaded conversation, unfiltered; clearMessages and showMessages replace it.
     */
    private final List<MessageBean> messages = new ArrayList<>();
    /**
     * The messages currently shown, in row order. A tapped position indexes this list, not
     * messages.
     */
    private final List<MessageBean> shown = new ArrayList<>();
    private final List<Map<String, String>> rows = new ArrayList<>();
    private SimpleAdapter adapter;
    private View newChatButton;
    /**
     * Stored trimmed and lowercased; the empty string means no filter.
     */
    private String filterText = "";
    /**
     * Set from outside when a chat is opened, and used up on the next resume.
     */
    private boolean chatOpened;

    /**
     * Told when the message sync has stored the server's messages: the list loads them again.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The observer runs on the main looper. isAdded guards getString, which needs an
            // attached fragment. Only URIs starting with the messageupdate string trigger a
            // reload.
            if (isAdded() && uri != null && uri.toString().startsWith(getString(R.string.messageupdate))) {
                reloadMessages();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle toolbarArgs = new Bundle();
        toolbarArgs.putSerializable("target", DeploymentModel.TargetType.MESSAGING);
        // The toolbar is told whether this fragment sits in the side menu container or in the
        // content pane.
        toolbarArgs.putBoolean("leftMenu", getId() == R.id.menu_frame);
        setupToolbar(toolbarArgs);
        setToolbarTitle(getString(R.string.messages), null, null, null, null);
        adapter = new SimpleAdapter(requireContext(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "body"}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView list = view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.emptyText));
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) ->
                ((HomeScreenActivity) requireActivity()).openMessage(shown.get(position)));
        newChatButton = view.findViewById(R.id.newChatButton);
        newChatButton.setOnClickListener(v ->
                ((HomeScreenActivity) requireActivity()).launchNewChat(true, null, CHAT_TYPE_SINGLE));
        // Observed with the view's lifecycle owner, so this observer stops when the view is
        // destroyed.
        ViewModelProviders.of(this).get(MessageThreadViewModel.class).loadMessages()
                .observe(getViewLifecycleOwner(), this::showMessages);
    }

    @Override
    public void onStart() {
        super.onStart();
        CallLogDatabase database = ((IrisApp) requireContext().getApplicationContext()).getDatabase();
        if (database != null) {
            // Registered under TAG and removed under the same key in onStop, so changes are not
            // heard while the screen is stopped.
            database.registerContentObserver(TAG, observer);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        CallLogDatabase database = ((IrisApp) requireContext().getApplicationContext()).getDatabase();
        if (database != null) {
            database.unregisterContentObserver(TAG);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from a chat, whose last message may have changed.
        if (chatOpened) {
            // Cleared before reloading, so one opened chat causes exactly one reload.
            chatOpened = false;
            reloadMessages();
        }
    }

    public void reloadMessages() {
        if (getView() != null) {
            ViewModelProviders.of(this).get(MessageThreadViewModel.class).loadMessages();
        }
    }

    public void onPendingRefresh() {
        reloadMessages();
    }

    public void setChatOpened(boolean opened) {
        chatOpened = opened;
    }

    /**
     * Shows (true) or hides (false) the new chat button; it is hidden while the activity's search
     * field is open.
     */
    public void setSearchActive(boolean active) {
        if (newChatButton != null) {
            newChatButton.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps only the conversations whose partner or last message contains the text.
     */
    public void filterMessages(String text) {
        // Null clears the filter. For example, "  Bob " becomes "bob".
        filterText = text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
        showRows();
    }

    /**
     * Ends a search: the filter is dropped and, when asked, the new chat button comes back.
     */
    public void dismissSearch(boolean showNewChat) {
        filterMessages(null);
        setSearchActive(showNewChat);
    }

    /**
     * Empties the list, as at sign-out.
     */
    public void clearMessages() {
        messages.clear();
        showRows();
    }

    private void showMessages(List<MessageBean> loaded) {
        messages.clear();
        if (loaded != null) {
            messages.addAll(loaded);
        }
        showRows();
    }

    private void showRows() {
        // Calls made before the view exists only update the lists; the rows are built once the
        // adapter is set.
        if (adapter == null) {
            return;
        }
        shown.clear();
        rows.clear();
        for (MessageBean message : messages) {
            // The partner is the recipient when the user sent the message and the sender
            // otherwise. ModalFragment.getPartner uses the same rule.
            String name = message.isSender() ? message.getTo() : message.getFrom();
            String body = message.getBody();
            // A row is kept when there is no filter, or when the partner or the body contains the
            // filter. For example, "lun" keeps a message whose body is "Lunch?".
            if (!TextUtils.isEmpty(filterText) && !contains(name, filterText) && !contains(body, filterText)) {
                continue;
            }
            Map<String, String> row = new HashMap<>();
            row.put("name", name);
            row.put("body", body);
            rows.add(row);
            shown.add(message);
        }
        adapter.notifyDataSetChanged();
    }

    private static boolean contains(String value, String text) {
        // A null field never matches. Case is folded with the default locale, the same as the
        // filter text.
        return value != null && value.toLowerCase(Locale.getDefault()).contains(text);
    }
}
