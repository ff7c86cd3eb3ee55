/*
 * XsiRequestManager marks its session invalid before passing either event on.
 */
package com.belrito.android.xsilibrary;

/**
 * Told by RestClient when the server refuses the credentials or reports the account disabled.
 */
public interface AuthCallbacks {

    void onUnauthorized();

    void onAccountDisabled();
}
