/*
 * Receives the result of the contact storage upload. A response with a body that is not an error
 * sets handler.success, caches the contact by its id, saves it to the database and writes the
 * uploaded XML as the local storage copy. Every response and every failure sets answered and
 * notifies storageMonitor, which releases the waiting endDocument.
 */
package org.belrito.iris.contacts;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.response.UMSResponse;

import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class StorageUploadCallback implements Callback<UMSResponse> {

    final ContactXmlFilterHandler handler;
    final CallLogDatabase callLogDatabase;
    final String xml;

    StorageUploadCallback(final ContactXmlFilterHandler handler, final CallLogDatabase cdb, final String xml) {
        this.handler = handler;
        this.callLogDatabase = cdb;
        this.xml = xml;
    }

    @Override
    public void onResponse(final Call<UMSResponse> call, final Response<UMSResponse> response) {
        UMSResponse result = response.body();
        // Retrofit gives a null body for an unsuccessful HTTP response, so that case is treated as
        // a failure.
        if (result != null && !result.isErrorResponse()) {
            // Set before answered is published under the monitor, so the waiting thread sees it
            // once it wakes.
            this.handler.success = true;

            // Update Contact Map
            ContactsManager.getInstance().cacheContactByKey(handler.parseTask.contact, handler.parseTask.contact.getContactId());

            // Update DB
            callLogDatabase.saveContact(handler.parseTask.contact);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            AppUtils.writeContactStorage(xml.getBytes());
            Logger.d("ContactsManager", "Successfully set Contact Storage");
        } else {
            Logger.d("ContactsManager", "Error setting Contact Storage : " + response.code() + "::" + response.message());
        }
        // Unblock
        synchronized (handler.parseTask.manager.storageMonitor) {
            // Setting answered under the same monitor the waiter holds ensures a notify before the
            // wait is not lost.
            handler.answered = true;
            handler.parseTask.manager.storageMonitor.notify();
        }
    }

    @Override
    public void onFailure(final Call<UMSResponse> call, final Throwable throwable) {
        Logger.e("ContactsManager", throwable.getMessage(), throwable);
        // Unblock
        synchronized (handler.parseTask.manager.storageMonitor) {
            // success stays false here, so endDocument shows the error toast and reports 300.
            handler.answered = true;
            handler.parseTask.manager.storageMonitor.notify();
        }
    }
}
