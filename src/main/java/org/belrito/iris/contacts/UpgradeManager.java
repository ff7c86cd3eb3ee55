/*
 * Decides whether an app update is mandatory or recommended and takes the user through it.
 * checkUpgradeStatus compares the installed version with the versions in HttpManager's config
 * details and returns 1000, 1001 for mandatory or 1002 for recommended, keeping the download link.
 * The mandatory path signs out on the main thread and sets a flag, and
 * showMandatoryUpgradeDialogIfDue shows the dialog once for that flag. The optional dialog's
 * buttons either sign out with a download pending or continue login. The download waits in
 * pendingIntent until launchDownloadIntent starts it. A status can be stored with setPendingAction
 * and replayed later by runPendingAction.
 */
package org.belrito.iris.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrito.android.common.network.NetworkStateReceiver;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.bt.btcloudvoice.R;

import java.util.Arrays;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

public class UpgradeManager {

    private static UpgradeManager instance;
    private String downloadLink;
    /**
     * Holds a status code from checkUpgradeStatus; 1000 means nothing to replay, and
     * runPendingAction sets it back to 1000 each time it runs.
     */
    private int pendingAction = 1000;
    private Intent pendingIntent;
    /**
     * Set by the mandatory sign-out: the login screen it leads to shows the mandatory dialog.
     */
    private boolean mandatoryUpgradeDue;

    /**
     * The one dialog this manager shows; a new dialog first dismisses the old one if it is still
     * showing.
     */
    private Dialog dialog;

    public static UpgradeManager getInstance() {
        if (instance == null) {
            instance = new UpgradeManager();
        }
        return instance;
    }

    /**
     * The mandatory check comes first and wins, and the recommended check runs only while status
     * is still 1000. Any exception during the lookup leaves the default of 1000. downloadLink is
     * stored whenever automatic update is enabled with a link and the current version is known,
     * even if the result is 1000.
     */
    public int checkUpgradeStatus() {
        Logger.debug("AutomaticUpgradeManager", "Checking for app upgrade available");
        int status = 1000;
        try {
            ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
            if (configDetailsBean != null) {
                ConfigDetailsBean.VersionControl versionControl = configDetailsBean.getVersionControl();
                if (versionControl != null && versionControl.isAutomaticUpdateEnabled() && !TextUtils.isEmpty(versionControl.getDownloadLink())) {
                    String currentVersion = AppUtils.getAppVersion();
                    if (! TextUtils.isEmpty(currentVersion)) {
                        downloadLink = versionControl.getDownloadLink();
                        //check for mandatory
                        if (!TextUtils.isEmpty(versionControl.getMandatoryAppVersion()) && isNewerVersion(currentVersion, versionControl.getMandatoryAppVersion())) {
                            Logger.debug("AutomaticUpgradeManager", "Mandatory update available " + versionControl.getMandatoryAppVersion());
                            status = 1001;
                        }
                        //check for recommended
                        if (status == 1000 && !TextUtils.isEmpty(versionControl.getRecommendedAppVersion())) {
                            // The stored time is written when the optional dialog is shown, so the
                            // 24-hour wait starts from display; for example, after a showing at
                            // time T, a check at T plus one hour gives 1000 unless a mandatory
                            // update applies.
                            long lastIgnore = PreferenceUtil.getLongValue("RECOMENDED_UPDATE_IGNORED", 0L);
                            //only show the pop-up if it was not shown within the last 24 hours
                            boolean eligibleToShowOptPopup = lastIgnore == 0L || System.currentTimeMillis() - lastIgnore > 86400000L;
                            if (eligibleToShowOptPopup && isNewerVersion(currentVersion, versionControl.getRecommendedAppVersion())) {
                                Logger.debug("AutomaticUpgradeManager", "Optional update available " + versionControl.getRecommendedAppVersion());
                                status = 1002;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            //ignore
        }
        return status;
    }

    public void postMandatorySignOut(BaseActivity activity) {
        // Posting to the main looper lets this be called from any thread; the sign-out runs later,
        // after the current main-thread message.
        new Handler(Looper.getMainLooper()).post(() -> signOutForMandatoryUpgrade(activity));
    }

    private static void signOutForMandatoryUpgrade(BaseActivity activity) {
        Logger.debug("AutomaticUpgradeManager", "Mandatory upgrade detected call sign-out");
        NetworkStateReceiver.getInstance().cancelRetry(3);
        getInstance().mandatoryUpgradeDue = true;
        boolean networkError = false;
        // Both branches pass false as the network error flag. An activity that is neither
        // LoginActivity nor HomeScreenActivity still gets the flag set, but no sign-out.
        if (activity instanceof LoginActivity) {
            ((IrisApp) AppUtils.getAppContext()).signOut(networkError, activity);
        } else if (activity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) activity).signOut(networkError);
        }
    }

    /**
     * The flag is cleared before the dialog is shown, so the dialog appears once per mandatory
     * sign-out even if this method is called again.
     */
    public void showMandatoryUpgradeDialogIfDue(Activity activity) {
        if (mandatoryUpgradeDue) {
            mandatoryUpgradeDue = false;
            showMandatoryUpgradeDialog(activity);
        }
    }

    public void showMandatoryUpgradeDialog(Activity activity) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Logger.debug("AutomaticUpgradeManager", "show mandatory upgrade dialog");
        // Only a positive button is given, and the click handler acts on nothing else.
        dialog = AppUtils.showAlertDialog(activity, activity.getString(R.string.update), activity.getString(R.string.mandatory_update_message), activity.getString(R.string.upgrade), null, (dialogInterface, i) -> onMandatoryUpgradeClick(dialogInterface, i));
    }

    private void onMandatoryUpgradeClick(DialogInterface dialogInterface, int i) {
        if (i == DialogInterface.BUTTON_POSITIVE) {
            // downloadLink is whatever the last checkUpgradeStatus stored. Unlike the optional
            // path, the intent is launched here straight away rather than left pending.
            pendingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadLink));
            launchDownloadIntent();
        }
    }

    public void postOptionalUpgradeDialog(BaseActivity activity, boolean appStartup) {
        new Handler(Looper.getMainLooper()).post(() -> showOptionalUpgradeDialog(activity, appStartup));
    }

    /**
     * checkUpgradeStatus reads the time stamped here for its 24-hour wait, so the offer counts as
     * seen whichever button is pressed.
     */
    private void showOptionalUpgradeDialog(BaseActivity activity, boolean appStartup) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        //save the time the optional update was last offered
        PreferenceUtil.setLongValue("RECOMENDED_UPDATE_IGNORED", System.currentTimeMillis());
        Logger.debug("AutomaticUpgradeManager", "show optional upgrade dialog");
        dialog = AppUtils.showAlertDialog(activity, activity.getString(R.string.update), activity.getString(R.string.optional_update_message), activity.getString(R.string.upgrade), activity.getString(R.string.cancel), (dialogInterface, i) -> onOptionalUpgradeClick(activity, appStartup, dialogInterface, i));
    }

    private void onOptionalUpgradeClick(BaseActivity activity, boolean appStartup, DialogInterface dialogInterface, int i) {
        // continue_login is cleared for either button.
        PreferenceUtil.setUserBoolean("continue_login", false);
        // Upgrade keeps the download intent pending and signs out, and the intent starts only when
        // launchDownloadIntent is called. Cancel drops the intent and goes on with login.
        if (i == DialogInterface.BUTTON_POSITIVE) {
            //continue to update
            pendingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadLink));
            //logout
            if (activity instanceof LoginActivity) {
                ((IrisApp) AppUtils.getAppContext()).signOut(false, activity);
            } else if (activity instanceof HomeScreenActivity) {
                ((HomeScreenActivity) activity).signOut(false);
            }
        } else if (i == DialogInterface.BUTTON_NEGATIVE) {
            //cancel update
            pendingIntent = null;
            //continue with login
            if (activity instanceof LoginActivity) {
                ((IrisApp) AppUtils.getAppContext()).getAppInitializer().continueLogin(activity);
            } else {
                ((HomeScreenActivity) activity).continueFastLogin(appStartup);
            }
        }
    }

    /**
     * Returns true only when updateVersion is strictly greater. newVerParts holds the current
     * version and oldVerParts the update version. The shorter array is padded with nulls, which
     * are passed to parseIntOrDefault with 0 as the default. Parts compare as numbers, not text:
     * for "1.2" against "1.10", the first parts are both 1, then 10 > 2 gives true.
     */
    public boolean isNewerVersion(String currentVersion, String updateVersion) {
        String[] newVerParts = currentVersion.split("\\.");
        String[] oldVerParts = updateVersion.split("\\.");
        int count = newVerParts.length > oldVerParts.length ? newVerParts.length : oldVerParts.length;
        String[] current = Arrays.copyOf(newVerParts, count);
        String[] update = Arrays.copyOf(oldVerParts, count);
        for (int i = 0; i < count; i++) {
            int currPart = AppUtils.parseIntOrDefault(current[i], 0);
            int updPart = AppUtils.parseIntOrDefault(update[i], 0);
            if (currPart != updPart) {
                return updPart > currPart;
            }
        }
        return false;
    }

    /**
     * The intent is cleared only after startActivity succeeds; if that call throws, the exception
     * is dropped and the intent stays pending. NEW_TASK is set because the application context,
     * not an activity, starts it.
     */
    public void launchDownloadIntent() {
        try {
            if (pendingIntent != null) {
                Logger.debug("AutomaticUpgradeManager", "Call intent to download new build");
                //launch download screen
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppUtils.getAppContext().startActivity(pendingIntent);
                pendingIntent = null;
            }
        } catch (Exception e) {
            //do nothing
        }

    }

    public void setPendingAction(int action) {
        pendingAction = action;
    }

    /**
     * Replays a stored status: 1001 posts the mandatory sign-out, 1002 posts the optional dialog
     * with appStartup false, and any other code does nothing. The reset to 1000 afterwards makes
     * each stored action run once.
     */
    public void runPendingAction(BaseActivity activity) {
        if (pendingAction == 1001) {
            Logger.debug("AutomaticUpgradeManager", "Process pending action after call end");
            UpgradeManager.getInstance().postMandatorySignOut(activity);
        } else if (pendingAction == 1002) {
            Logger.debug("AutomaticUpgradeManager", "Process pending action after call end");
            UpgradeManager.getInstance().postOptionalUpgradeDialog(activity, false);
        }
        pendingAction = 1000;
    }
}
