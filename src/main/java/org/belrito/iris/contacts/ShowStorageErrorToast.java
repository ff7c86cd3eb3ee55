/*
 * Shows the contact-storage error string as a long toast, using the manager's context;
 * ContactStorageParseTask posts it when parsing fails.
 */
package org.belrito.iris.contacts;

import android.widget.Toast;

import com.bt.btcloudvoice.R;

class ShowStorageErrorToast implements Runnable {

    final ContactStorageParseTask parseTask;

    ShowStorageErrorToast(final ContactStorageParseTask parseTask) {
        this.parseTask = parseTask;
    }

    @Override
    public void run() {
        Toast.makeText(parseTask.manager.context, parseTask.manager.context.getString(R.string.set_contact_storage_error),
          Toast.LENGTH_LONG).show();
    }
}
