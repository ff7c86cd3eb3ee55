/*
 * Single-method callback without arguments; which avatar changed is not passed.
 */
package com.belrito.android.common.scf;

/**
 * Told once when an avatar was replaced and views showing it must redraw.
 */
public interface AvatarCallback {
    void onAvatarForceUpdated();
}
