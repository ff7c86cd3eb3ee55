/*
 * Shows the same contact-storage error toast, reaching the context through the handler's parse
 * task; ContactXmlFilterHandler posts it when the upload did not succeed.
 */
package org.belrito.iris.contacts;

import android.widget.Toast;

import com.bt.btcloudvoice.R;

class ShowStorageErrorToastTask implements Runnable {

    final ContactXmlFilterHandler handler;

    ShowStorageErrorToastTask(final ContactXmlFilterHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        Toast.makeText(handler.parseTask.manager.context, handler.parseTask.manager.context.getString(R.string.set_contact_storage_error),
          Toast.LENGTH_LONG).show();
    }
}
