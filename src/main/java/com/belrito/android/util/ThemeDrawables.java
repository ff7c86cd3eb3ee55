/*
 * Gives call screens the edit-text background drawable from the app's resources, resolved through
 * ContextCompat for the given context.
 */
package com.belrito.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.bt.btcloudvoice.R;

/**
 * Backgrounds for views the call screens build in code.
 */
public final class ThemeDrawables {

    /**
     * No instances; the class only holds a static lookup.
     */
    private ThemeDrawables() {
    }

    public static Drawable getEditTextBackground(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.call_edit_text_background);
    }
}
