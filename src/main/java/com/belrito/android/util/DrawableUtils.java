/*
 * Stateless static helpers that are never instantiated, because the constructor is private. The
 * methods share no state and can be called in any order. Several return early on null or empty
 * input instead of throwing.
 */
package com.belrito.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawing and view helpers for the call screens.
 */
public final class DrawableUtils {

    private DrawableUtils() {
    }

    /**
     * The drawable is mutated before tinting, so other users of the same resource keep their
     * colour.
     */
    public static Drawable tintedDrawable(Context context, int drawableId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // When ContextCompat returns null, that null is passed on, and the caller must check it.
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }

    public static int getDimensionPixels(Context context, int dimenId) {
        // getDimensionPixelSize rounds to whole pixels and gives at least 1 for a non-zero size,
        // so a 0.4px dimension reads as 1.
        return context.getResources().getDimensionPixelSize(dimenId);
    }

    /**
     * Immersive mode stays off while touch exploration is on, so screen readers keep the system
     * bars; without a context nothing may be changed either.
     */
    public static boolean isImmersiveModeDisabled(Context context) {
        if (context == null) {
            return true;
        }
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // If the service is missing, touch exploration counts as off, so immersive mode is
        // allowed.
        return manager != null && manager.isTouchExplorationEnabled();
    }

    /**
     * The user part of a SIP address: "sip:1234@host;user=phone" gives "1234". A plain number is
     * returned as it is.
     */
    public static String getContactIdentity(String address) {
        if (TextUtils.isEmpty(address)) {
            return address;
        }
        String identity = address;
        // The colon is found before the prefix test but is only used when the address starts with
        // sip:, sips: or tel:. Any other scheme is left in place.
        int colon = identity.indexOf(':');
        if (identity.startsWith("sip:") || identity.startsWith("sips:") || identity.startsWith("tel:")) {
            // Drops the scheme, so "sips:1234@host" becomes "1234@host".
            identity = identity.substring(colon + 1);
        }
        int end = identity.length();
        int at = identity.indexOf('@');
        int semicolon = identity.indexOf(';');
        // The user part ends at the first @ or at an earlier semicolon. "tel:5678;ext=1" has no @,
        // so it stops at the semicolon and gives "5678". In "1234@host;user=phone" the @ comes
        // first and wins.
        if (at >= 0) {
            end = at;
        }
        if (semicolon >= 0 && semicolon < end) {
            end = semicolon;
        }
        return identity.substring(0, end);
    }

    /**
     * Puts the keyboard away from the view's window; called as a dialog with a text field closes.
     */
    public static void handleSoftInput(Activity activity, View view) {
        // A null activity is ignored, but once the activity is given the view must be non-null,
        // because its window token is read.
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag value 0 hides the keyboard however it was shown, not only when it was opened
            // implicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
