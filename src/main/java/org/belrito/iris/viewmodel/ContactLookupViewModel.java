/*
 * Finds a directory contact for an id and hands it out through LiveData. A local match is
 * converted and set at once; otherwise a UMS lookup runs on the background executor and its
 * result, which may be null, is posted. Each call returns the same LiveData, so a later lookup
 * replaces the value of an earlier one.
 */
package org.belrito.iris.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.AppUtils;

public class ContactLookupViewModel extends ViewModel {

  private MutableLiveData<com.belrito.android.xsilibrary.directory.Contact> contactLiveData;

  public ContactLookupViewModel() {
    contactLiveData = new MutableLiveData<>();
  }

  public MutableLiveData<com.belrito.android.xsilibrary.directory.Contact> lookupContact(String id) {
    Contact2 contact = ContactsManager.getInstance().findContact(id);
    if(contact != null) {
      // LiveData.setValue must run on the main thread, so lookupContact is to be called there; the
      // background path uses postValue instead.
      contactLiveData.setValue(ContactsManager.getInstance().toContactInfo(contact));
    } else {
      AppUtils.getBackgroundExecutor().execute(() -> fetchContact(id));
    }
    return contactLiveData;
  }

  private void fetchContact(String id) {
    com.belrito.android.xsilibrary.directory.Contact contact2 = ContactsManager.getInstance().lookupUmsContact(id);
    contactLiveData.postValue(contact2);
  }
}
