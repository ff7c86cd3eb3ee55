/*
 * Static helpers with no state. Each builds an AlertDialog on the given activity, and each
 * decision reaches the caller through a View.OnClickListener that is called with a null view.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.belrito.android.common.config.CellularSettings;
import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.NetworkState;

/**
 * The questions DialManager asks before a call.
 */
public final class CallFragments {

    /**
     * Private, so the class is never instantiated.
     */
    private CallFragments() {
    }

    /**
     * A VoIP call needs Wi-Fi, or mobile data where calling over it is on. When it can't go over
     * the network there is now, the user is told; OK goes on with the listener (the call then
     * takes the last other call option), and false is returned. True: nothing had to be asked.
     */
    public static boolean showCallOptionDialog(Context context, BaseActivity activity, final View.OnClickListener listener) {
        // Either condition is enough. Wi-Fi is checked only when calling over mobile data is off.
        if (CellularSettings.isVoipOverCellularEnabled() || NetworkState.getInstance().isWifiConnected(context)) {
            return true;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.voip_is_off)
                .setMessage(R.string.voip_off_make_call)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        // The listener receives a null view, so it must not use its argument.
                        listener.onClick(null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Returns while the dialog is still showing; the user's answer arrives later through the
        // listener. Cancel just closes the dialog.
        return false;
    }

    /**
     * A call without a call type: the user chooses how calls are placed on the dialing service
     * screen.
     */
    public static void openCallSelection(Context context, BaseActivity activity, Object args) {
        if (activity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) activity).showDialingServiceFragment(activity.getSupportFragmentManager());
        }
    }

    /**
     * An emergency call that VoIP can't carry: the listener hands it to the phone's own dialer.
     */
    public static void showCallbackDialog(Context context, BaseActivity activity, final View.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.voip_is_off)
                .setPositiveButton(R.string.ok, (dialog, which) -> listener.onClick(null))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
