/*
 * Callbacks through which call state reaches the in-call screen: elapsed-time text, a three-level
 * quality value, the video upgrade prompt and its removal, and a general refresh.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.sip.VideoUpgradeListener;

/**
 * The in-call screen as CallController sees it. Calls may come from any thread.
 */
public interface CallEventsListener {

    void updateTimer(String time);

    /**
     * 0 low, 1 medium, 2 high.
     */
    void updateCallQuality(int callQuality);

    void createVideoAcceptDialog(Call call, VideoUpgradeListener videoUpgradeListener);

    void removeVideoAcceptDialog();

    void updateUI();
}
