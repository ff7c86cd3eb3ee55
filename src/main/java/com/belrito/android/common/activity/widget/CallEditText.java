/*
 * An edit text styled entirely in code when constructed. It gets a themed background, a primary
 * text colour, the same padding on every side, and wrap-content LinearLayout params with zero
 * margins.
 */
package com.belrito.android.common.activity.widget;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.belrito.android.util.ThemeDrawables;

import org.belrito.ui.resources.AppResources;

public class CallEditText extends AppCompatEditText {

    public CallEditText(Context context) {
        super(context);
        applyStyle(context);
    }

    private void applyStyle(Context context) {
        this.setBackground(ThemeDrawables.getEditTextBackground(context));
        this.setTextColor(ContextCompat.getColor(context, AppResources.Color.CallPrimaryText));
        // One dimension offset is used as padding for all four sides.
        int paddingLeft = this.getResources().getDimensionPixelOffset(AppResources.Dimen.viewOffsetMedium);
        this.setPadding(paddingLeft, paddingLeft, paddingLeft, paddingLeft);
        // These LinearLayout params are replaced if the view is later added with other params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        this.setLayoutParams(params);
    }
}
