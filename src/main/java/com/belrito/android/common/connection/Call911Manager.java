/*
 * Sends emergency numbers to the system dialer, and warns the user when none of the app's routes
 * can reach them. prepopulateNativeDialer is a single intent launch. checkEmergencyCalling reads
 * the call controller, its configuration and a stored flag. Only when every check fails does it
 * set the flag and open the alert screen. Both methods need a live Activity because they start
 * activities from it.
 */
package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UCConfiguration;

import org.belrito.iris.util.PreferenceUtil;

/**
 * Emergency calls: hands numbers to the phone's dialer, and tells the user once when the app
 * can't place them.
 */
public final class Call911Manager {

    /**
     * Preference key of the one-time flag; while it stays true, the notice is not shown again.
     */
    private static final String KEY_NOTICE_SHOWN = "emergencyNoticeShown";

    private Call911Manager() {
    }

    /**
     * Opens the phone's dialer with the number filled in; the user places the call.
     */
    public static void prepopulateNativeDialer(Activity activity, String number) {
        // ACTION_DIAL only fills in the dialer and needs no call permission; fromParts encodes the
        // number, so characters such as # stay part of it.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        activity.startActivity(intent);
    }

    /**
     * With VoIP on and no way to reach emergency numbers (no cellular calling, no phone dialer,
     * no UC routing), the emergency notice is shown once per user.
     */
    public static void checkEmergencyCalling(Activity activity) {
        CallController controller = CallController.getInstance();
        UCConfiguration configuration = controller.getUCConfiguration();
        // Disabled audio, any usable route, or a notice already shown ends the check here.
        if (!controller.isAudioEnabled() || configuration.isCellularCallingEnabled()
                || controller.canCallEmergencyNumbers() || configuration.isUcCallRouted()
                || PreferenceUtil.getUserBoolean(KEY_NOTICE_SHOWN, false)) {
            return;
        }
        // Set before launching, so even if the alert screen never appears the notice is not tried
        // again.
        PreferenceUtil.setUserBoolean(KEY_NOTICE_SHOWN, true);
        Intent intent = new Intent(activity, DialogActivity.class);
        intent.setAction(DialogActivity.ACTION_SHOW_ALERT_DIALOG);
        intent.putExtra(DialogActivity.EXTRA_DIALOG_TYPE, DialogActivity.TYPE_EMERGENCY);
        activity.startActivity(intent);
    }
}
