/*
 * Runs on a daemon thread from refreshMwiPushAsync and moves the device to an MWI-only
 * registration. MWI is wanted only if the config enables it and the last call settings exist with
 * voice messaging on. The wanted flag is computed once, before any delete, and passed on to the
 * callback.
 */
package com.belrito.android.common.push;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.PushSettings;
import com.belrito.android.logging.Logger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class MwiRefreshAction extends Lambda implements Function0 {
    MwiRefreshAction() {
        super(0);
    }

    public final void runRefreshMwiPush() {
        Logger.d("CallPushRegistration", "refreshPushVoIPOff");
        String storedToken = PushSettings.getStoredPushId();
        boolean registerMwi = CallController.getInstance().getUCConfiguration().isMwiEnabled()
                && CallController.getInstance().getLastCallSettingsData() != null
                && CallController.getInstance().getLastCallSettingsData().isVoiceMessagingEnabled();
        String mwiPushId = CallPushRegistration.getMwiPushId();
        // There are three outcomes. A stored id equal to the MWI id is kept, whatever registerMwi
        // says. Any other stored id, such as the call registration, is deleted, and MWI is
        // registered from the callback only if wanted. With nothing stored, MWI is registered only
        // if wanted.
        if (storedToken != null && !StringsKt.isBlank((CharSequence)storedToken)) {
            // A registration is stored; replace it unless it already is the MWI one
            if (Intrinsics.areEqual(mwiPushId, storedToken)) {
                Logger.d("CallPushRegistration", "Already have an MWI active registration for this Id - no need to refresh it");
            } else {
                // State is tricky as we move to the new login
                // Do the delete here, and try to register from the callback
                CallPushRegistration.deleteRegistrationThen(storedToken, new MwiRegisterAction(registerMwi));
            }
        } else if (registerMwi) {
            CallPushRegistration.registerPushId(mwiPushId);
        }

    }

    @Override
    public Object invoke() {
        this.runRefreshMwiPush();
        return Unit.INSTANCE;
    }

    public static final MwiRefreshAction INSTANCE = new MwiRefreshAction();
}
