/*
 * Builds a details screen from a ContactDetails in the arguments, using an empty one when none is
 * given. The unavailableContact flag chooses which of its fields supplies the number. If the
 * details have no name, an optional CallLogEntry supplies it. The call button appears only when
 * there is a number. The open button appears only for contact type 2 with a contact id.
 */
package org.belrito.iris.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bt.btcloudvoice.R;

import org.belrito.iris.contacts.DialManager;
import org.belrito.iris.datamodel.ContactDetails;
import org.belrito.iris.datamodel.db.CallLogEntry;

/**
 * Details of a caller that is not a directory contact ("contactInfo"): a phone book contact, or a
 * number with no contact ("unavailableContact"). It shows the name and the number, calls the
 * number, and opens a phone book contact in the phone's contacts app.
 */
public class ListFragment extends BaseFragment {

    public static final String TAG = "ListFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_native_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments are treated as an empty bundle, so every lookup below returns its
        // default.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ContactDetails details = (ContactDetails) args.getSerializable("contactInfo");
        if (details == null) {
            // An empty ContactDetails keeps the getters below callable when nothing was passed.
            details = new ContactDetails();
        }
        CallLogEntry callLog = (CallLogEntry) args.getSerializable("callLog");
        // The flag chooses the field. For example, with unavailableContact true,
        // getUnavailableNumber is shown and dialled.
        final String number = args.getBoolean("unavailableContact", false)
                ? details.getUnavailableNumber() : details.getPhoneNumber();
        // The call log's name is used only when the details name is empty and a call log was
        // passed.
        String name = TextUtils.isEmpty(details.getDisplayName()) && callLog != null
                ? callLog.getDisplayName() : details.getDisplayName();
        setToolbarTitle(getString(R.string.contact_details), null, null, null, null);
        ((TextView) view.findViewById(R.id.nativeContactName)).setText(name);
        ((TextView) view.findViewById(R.id.nativeContactNumber)).setText(number);

        View callButton = view.findViewById(R.id.nativeContactCall);
        callButton.setVisibility(TextUtils.isEmpty(number) ? View.GONE : View.VISIBLE);
        // The listener captures the final number; the button is visible, and so clickable, only
        // when that number is non-empty.
        callButton.setOnClickListener(v -> DialManager.getInstance().dialNumber(requireActivity(), number, 1));

        // Type 2 is a phone book contact, which the contacts app can show.
        final String contactId = details.getContactId();
        View openButton = view.findViewById(R.id.nativeContactOpen);
        openButton.setVisibility(details.getContactType() == 2 && !TextUtils.isEmpty(contactId) ? View.VISIBLE : View.GONE);
        // Appends the contact id to the Contacts content URI. ACTION_VIEW then hands that URI to
        // whichever app handles it.
        openButton.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId))));
    }
}
