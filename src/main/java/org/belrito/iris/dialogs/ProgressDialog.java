/*
 * A spinner-and-message dialog built from its own layout. Message and indeterminate state may be
 * set before the dialog is created; they are kept in fields and applied in onCreate once the views
 * exist, and applied at once when set afterwards. The message view is hidden whenever the message
 * is null or empty.
 */
package org.belrito.iris.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bt.btcloudvoice.R;

/**
 * A small dialog with a spinner and a message, in the app's own layout so that the message view
 * (R.id.progressMessage) can be styled by the caller after show().
 */
public class ProgressDialog extends Dialog {

    private CharSequence message;
    /**
     * Defaults to a spinning bar until setIndeterminate says otherwise.
     */
    private boolean indeterminate = true;
    private TextView messageView;
    private ProgressBar progressBar;

    public ProgressDialog(Activity activity) {
        super(activity);
        // Must come before setContentView in onCreate, which is why it is in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        messageView = findViewById(R.id.progressMessage);
        progressBar = findViewById(R.id.progressSpinner);
        // Applies any message or indeterminate state set before the dialog was created.
        applyMessage();
        progressBar.setIndeterminate(indeterminate);
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        applyMessage();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        // Before onCreate the bar does not exist yet; the value is kept and applied in onCreate.
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        }
    }

    /**
     * An empty message hides the text and leaves the spinner alone.
     */
    private void applyMessage() {
        // Null until onCreate, so a message set earlier is only stored here.
        if (messageView != null) {
            messageView.setText(message);
            // TextUtils.isEmpty treats null as empty, so setMessage(null) hides the text view as
            // well.
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }
}
