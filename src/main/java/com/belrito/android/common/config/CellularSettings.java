/*
 * Reads two calling preferences from the user's preference store, each with its own default for
 * when the user never stored a value.
 */
package com.belrito.android.common.config;

import com.belrito.android.common.calls.CallSettings;

import org.belrito.iris.util.PreferenceUtil;

/**
 * The user's choices for calling over the mobile network, kept in the user's preferences.
 */
public final class CellularSettings {

    private static final String KEY_VOIP_OVER_CELLULAR = "voipOverCellular";
    private static final String KEY_MOBILITY = "mobilityEnabled";

    private CellularSettings() {
    }

    /**
     * VoIP may use mobile data unless the user has turned it off.
     */
    public static boolean isVoipOverCellularEnabled() {
        return PreferenceUtil.getUserBoolean(KEY_VOIP_OVER_CELLULAR, true);
    }

    /**
     * Calls over the mobile network; on by default wherever the account has mobility.
     */
    public static boolean isMobilityEnabled() {
        // The default is read from the account each time this runs, so it follows the account's
        // current mobility until the user stores a choice, which then wins either way.
        return PreferenceUtil.getUserBoolean(KEY_MOBILITY, CallSettings.getInstance().hasMobility());
    }
}
