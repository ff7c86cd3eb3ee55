/*
 * Shows the emergency alert named by its starting intent and finishes once the alert is dismissed.
 * Any other action or dialog type finishes at once without showing anything.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bt.btcloudvoice.R;

/**
 * Shows one alert over whatever is on screen and closes with it. Started with
 * ACTION_SHOW_ALERT_DIALOG and the kind of alert in EXTRA_DIALOG_TYPE.
 */
public class DialogActivity extends AppCompatActivity {

    public static final String ACTION_SHOW_ALERT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG";
    public static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";
    public static final String TYPE_EMERGENCY = "EMERGENCY_DIALOG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra(EXTRA_DIALOG_TYPE);
        // Both must match; an intent with the right action but no EXTRA_DIALOG_TYPE still finishes
        // here.
        if (!ACTION_SHOW_ALERT_DIALOG.equals(getIntent().getAction()) || !TYPE_EMERGENCY.equals(type)) {
            finish();
            return;
        }
        // Dismissal, by OK or by back, finishes the activity, so no empty screen stays behind the
        // alert.
        new AlertDialog.Builder(this)
                .setTitle(R.string.emergency_dialog_title)
                .setMessage(R.string.emergency_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
