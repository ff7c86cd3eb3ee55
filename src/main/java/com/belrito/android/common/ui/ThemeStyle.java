/*
 * Abstract style contract with no defaults, so a subclass must implement every method. The widget
 * methods style the given view in place. The colour methods take a Context so values can come from
 * resources or the current theme, and they return colour ints.
 */
package com.belrito.android.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.EditText;

/**
 * The look that the app hands to the messaging module: how its fields and buttons are styled and
 * the colours of its screens.
 */
public abstract class ThemeStyle {

    /**
     * Styles the passed view itself and returns nothing, so apply it to the view that is actually
     * shown.
     */
    public abstract void styleEditText(EditText editText);

    public abstract void styleButton(Button button);

    /**
     * Takes no Context, so an implementation must already hold what it needs to build the
     * drawable.
     */
    public abstract Drawable getAvatarPlaceholder();

    public abstract int getContentBackgroundColor(Context context);

    public abstract int getPrimaryContentTextColor(Context context);

    public abstract int getSecondaryContentTextColor(Context context);

    public abstract int getTertiaryContentTextColor(Context context);

    public abstract int getDimmedTextColor(Context context);

    public abstract int getChatBackgroundColor(Context context);

    public abstract int getIncomingBalloonColor(Context context);

    public abstract int getOutgoingBalloonColor(Context context);

    public abstract int getPrimaryTextColor(Context context);

    public abstract int getPrimaryButtonColor(Context context);

    public abstract int getPrimaryBackgroundColor(Context context);

    public abstract int getSeparatorColor(Context context);

    public abstract int getSymbolicOrangeColor(Context context);
}
