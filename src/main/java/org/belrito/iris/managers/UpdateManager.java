/*
 * A lazily created singleton with two independent steps. refreshConfiguration reloads the config
 * and then reapplies the call settings. checkForUpdate asks UpgradeManager for a status and stores
 * it as the pending action without acting on it.
 */
package org.belrito.iris.managers;

import com.belrito.android.logging.Logger;

import org.belrito.iris.contacts.UpgradeManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.util.ConfigManager;

/**
 * Applies changes of the server config and the user's own number, and checks the config for an
 * app upgrade.
 */
public class UpdateManager {

    private static final String TAG = "AutomaticUpdateCheck";

    private static UpdateManager instance;

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * Reads the config's feature switches and call options again.
     */
    public void refreshConfiguration() {
        ConfigManager.getInstance().reloadConfig();
        XsiSessionManager.getInstance().applyCallConfig(false);
    }

    /**
     * Holds the upgrade decision (1000 none, 1001 mandatory, 1002 recommended); the home screen
     * acts on it when it is next resumed.
     */
    public void checkForUpdate() {
        // The status is stored even when it is 1000, replacing any earlier pending decision.
        int status = UpgradeManager.getInstance().checkUpgradeStatus();
        Logger.debug(TAG, "Upgrade status " + status);
        UpgradeManager.getInstance().setPendingAction(status);
    }
}
