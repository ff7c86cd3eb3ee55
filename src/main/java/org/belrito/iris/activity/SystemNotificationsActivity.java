/*
 * Lists the messages of the error log's notifications, newest first, and finishes with the tapped
 * notification's code in the result.
 */
package org.belrito.iris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.contacts.ErrorLogManager;
import org.belrito.iris.datamodel.AppNotification;

/**
 * The notification log, newest first. Tapping an entry returns its code as the "id" extra, so the
 * home screen can open what the notification is about.
 */
public class SystemNotificationsActivity extends BaseActivity {

    /**
     * Holds the notifications in the same order as the list rows, so a row's position picks its
     * entry on tap.
     */
    private final List<AppNotification> notifications = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentLayout(R.layout.activity_system_notifications, savedInstanceState);
        getUiControls(null);
    }

    @Override
    public void getUiControls(View rootView) {
        List<AppNotification> log = ErrorLogManager.getInstance().getNotifications();
        List<String> messages = new ArrayList<>();
        // Reading the log from its end puts the last-added notification at position 0; with
        // entries A, B, C the rows show C, B, A.
        for (int i = log.size() - 1; i >= 0; i--) {
            notifications.add(log.get(i));
            messages.add(log.get(i).getMessage());
        }
        ListView list = findViewById(R.id.notification_list);
        // With no notifications the empty view is shown in place of the list.
        list.setEmptyView(findViewById(R.id.notification_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, messages));
        list.setOnItemClickListener(this::onNotificationClicked);
    }

    private void onNotificationClicked(AdapterView<?> parent, View view, int position, long id) {
        Intent result = new Intent();
        result.putExtra("id", notifications.get(position).getCode());
        // The result is set before finish() so the caller receives it with RESULT_OK.
        setResult(RESULT_OK, result);
        finish();
    }
}
