/*
 * Called after dismissal, so the receiver can reload what it shows.
 */
package org.belrito.iris.listeners;

/**
 * Told when a dialog that may have changed the shown data is dismissed.
 */
public interface RefreshListener {

    void onDialogDismiss();
}
