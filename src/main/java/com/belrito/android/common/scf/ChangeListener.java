/*
 * Argument-free notice; listeners must re-read whatever data they show.
 */
package com.belrito.android.common.scf;

/**
 * Told when the messaging module's data has changed.
 */
public interface ChangeListener {
    void onChange();
}
