/*
 * Ring-splash push event that reads the user, sender, asserted identity, privacy flag and calling
 * number from the payload, then turns the calling number into display text.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.format.PhoneFormatter;
import com.belrito.android.common.calls.controller.CallController;
import org.belrito.ui.resources.AppResources;

import java.util.HashMap;

public class RingSplashEvent extends PushEvent {

    private String user;
    private String sender;
    private String passertedIdentity;
    private boolean privacy;
    private String callingNumber;

    public RingSplashEvent() {
        super(PushEvent.ringSplashType);
    }

    public void parseParams(HashMap<String, String> params) {
        user = getStringParam(params, "user", "");
        sender = getStringParam(params, "sender", "");
        passertedIdentity = getStringParam(params, "passertedIdentity", "");
        // Boolean.parseBoolean gives true only for "true" in any letter case. Missing or other
        // values give false.
        privacy = Boolean.parseBoolean(getStringParam(params, "privacy", "false"));
        callingNumber = getStringParam(params, "callingNumber", "");

        // An empty number becomes the localized unknown-caller string from the controller's
        // context. Otherwise PhoneFormatter formats it, so the field holds display text rather
        // than the raw number.
        if(TextUtils.isEmpty(callingNumber)) {
            callingNumber = CallController.getInstance().getContext().getString(AppResources.String.call_unknown);
        } else {
            callingNumber = PhoneFormatter.formatNumber(callingNumber);
        }
    }
}
