/*
 * Callback contract through which the calls module drives the main screen. It reports call state
 * changes and a refreshed voice-mail count, asks for a tab or view to be shown, and asks the
 * screen to start a new, transfer or conference SIP call.
 */
package com.belrito.android.common.activity;

import com.belrito.android.common.calls.Call;

/**
 * The app's main screen as the calling module sees it: the screens the module asks for during a
 * call. Calls come on the main thread.
 */
public interface ActivityListener {

    /**
     * needToReset is true when the call has ended.
     */
    void onCallStateChanged(Call call, boolean needToReset);

    void onShowXsiCall();

    void onShowDialpad();

    void onShowCallInfo(Call call);

    void onShowVoiceMail();

    void onShowCallLog();

    void onContactSortChanged();

    void onVoiceMailCountRefreshed();

    void requestNewSipCall();

    void requestSipTransfer();

    void requestSipConference();
}
