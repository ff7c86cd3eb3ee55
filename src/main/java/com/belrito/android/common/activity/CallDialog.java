/*
 * Builds the call screens' alert dialog in two steps. The Builder records title, message, custom
 * view, cancel rules and up to two buttons, with every setter returning the builder so calls
 * chain. create() then copies onto a new dialog only the parts that were set. Each create() call
 * makes a fresh dialog from the same recorded values.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * The call screens' alert dialog, made with its Builder.
 */
public class CallDialog extends AlertDialog {

    /**
     * Protected, so outside its package and subclasses a dialog is made through Builder.create().
     */
    protected CallDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        /**
         * Defaults to true, so back dismisses the dialog unless setCancelable(false) is called;
         * cancelling on an outside touch starts off.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside;
        /**
         * A string resource id; 0 means no positive button, since create() skips a button whose
         * text id is 0.
         */
        private int positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeText;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The resource is read at once through the builder's context and stored as text.
         */
        public Builder setTitle(int titleId) {
            return setTitle(context.getString(titleId));
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getString(messageId));
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = textId;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeText = textId;
            negativeListener = listener;
            return this;
        }

        public CallDialog create() {
            CallDialog dialog = new CallDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            // A text id of 0 leaves the button off, even if a listener was given.
            if (positiveText != 0) {
                dialog.setButton(BUTTON_POSITIVE, context.getString(positiveText), positiveListener);
            }
            if (negativeText != 0) {
                dialog.setButton(BUTTON_NEGATIVE, context.getString(negativeText), negativeListener);
            }
            dialog.setCancelable(cancelable);
            // An outside touch can cancel only a cancelable dialog; e.g. setCancelable(false) with
            // setCanceledOnTouchOutside(true) gives false here.
            dialog.setCanceledOnTouchOutside(cancelable && canceledOnTouchOutside);
            return dialog;
        }
    }
}
