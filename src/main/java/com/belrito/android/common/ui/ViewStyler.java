/*
 * Tints text fields and buttons with colours that BrandingHelper resolves from colour resources.
 * Both methods give the background the same primary button tint and differ only in the text colour
 * resource they apply.
 */
package com.belrito.android.common.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.view.ViewCompat;

import com.bt.btcloudvoice.R;

import org.belrito.iris.util.BrandingHelper;

/**
 * Gives fields and buttons the app's branded colours.
 */
public final class ViewStyler {

    private ViewStyler() {
    }

    public static void applyEditTextStyle(EditText editText) {
        Context context = editText.getContext();
        editText.setTextColor(BrandingHelper.resolveColor(context, R.color.PrimaryContentText));
        // ViewCompat applies the background tint the same way on every Android version the app
        // supports, so fields and buttons share one primary colour.
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(
                BrandingHelper.resolveColor(context, R.color.PrimaryButton)));
    }

    /**
     * The context comes from the caller rather than from the button, so colours resolve against
     * whichever context is passed in.
     */
    public static void applyButtonStyle(Context context, Button button) {
        button.setTextColor(BrandingHelper.resolveColor(context, R.color.PrimaryText));
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(
                BrandingHelper.resolveColor(context, R.color.PrimaryButton)));
    }
}
