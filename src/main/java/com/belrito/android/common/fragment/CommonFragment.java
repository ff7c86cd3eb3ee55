/*
 * Base fragment whose refresh switch is a pass-through: setRefreshEnabled calls the hook at once
 * and stores nothing.
 */
package com.belrito.android.common.fragment;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens. The activity tells every screen whether data can be refreshed now
 * (it can't while the network is down); a screen that offers refresh actions overrides
 * onRefreshStateChanged to enable or disable them.
 */
public class CommonFragment extends Fragment {

    /**
     * Keeps no flag, so a screen created later only learns the state when the activity calls this
     * again.
     */
    public void setRefreshEnabled(boolean enabled) {
        onRefreshStateChanged(enabled);
    }

    /**
     * Called after setRefreshEnabled. Does nothing by default.
     */
    public void onRefreshStateChanged(boolean enabled) {
    }
}
