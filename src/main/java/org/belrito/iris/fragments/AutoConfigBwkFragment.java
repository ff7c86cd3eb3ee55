/*
 * Overrides two hooks of PhoneNumberFragment and keeps the rest of that screen as it is.
 */
package org.belrito.iris.fragments;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.NumberInfo;

import org.belrito.iris.contacts.BwksManager;

/**
 * The phone number question when the number can be taken from BroadWorks: the field starts with
 * the mobility number the server holds (item 208). "onLogin" says it was opened at login, where
 * the activity holds back its refresh until it closes.
 */
public class AutoConfigBwkFragment extends PhoneNumberFragment {

    @Override
    protected String getInitialNumber() {
        BwksManager.ServerConfigItem item = BwksManager.getInstance().getServerConfigItem(208);
        NumberInfo number = item != null ? (NumberInfo) item.getData() : null;
        // Uses the parent's starting number when the config item is missing, carries no data, or
        // holds a null or empty number.
        return number != null && !TextUtils.isEmpty(number.getNumber()) ? number.getNumber() : super.getInitialNumber();
    }

    @Override
    protected boolean isRefreshHeldBack() {
        // Missing arguments, or no "onLogin" entry, count as not at login.
        return getArguments() != null && getArguments().getBoolean("onLogin", false);
    }
}
