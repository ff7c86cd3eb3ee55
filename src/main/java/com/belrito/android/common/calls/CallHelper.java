/*
 * Runs call actions for a screen. It asks CallController to park the current call and, when the
 * controller refuses, shows a long toast on the given activity.
 */
package com.belrito.android.common.calls;

import android.app.Activity;
import android.widget.Toast;

import com.belrito.android.common.calls.controller.CallController;
import com.bt.btcloudvoice.R;

/**
 * Call actions started from a screen, with the screen's feedback.
 */
public class CallHelper {

    private final Activity activity;

    public CallHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Parks the current call; without a call park code the user is told it can't be parked.
     */
    public void handleCallPark() {
        // parkCurrentCall is also false when there is no current call, so the same toast covers
        // that case.
        if (!CallController.getInstance().parkCurrentCall()) {
            Toast.makeText(activity, R.string.call_park_unavailable, Toast.LENGTH_LONG).show();
        }
    }
}
