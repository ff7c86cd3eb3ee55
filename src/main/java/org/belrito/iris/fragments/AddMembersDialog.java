/*
 * Shows a one-field dialog and, when OK is pressed, adds the contact found for the typed text to
 * the group set by setGroup. The group's current member contacts are collected, the new contact is
 * appended, and the whole list is sent with replaceGroupMembers, with the dialog itself as the
 * result listener. The save result comes back through onRequestCompleted after the dialog may be
 * gone, so the failure toast uses the app context and the main handler. setGroup must be called
 * before the dialog is shown, or OK does nothing.
 */
package org.belrito.iris.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactGroup;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.http.HttpErrorListener;
import org.belrito.iris.util.AppUtils;

/**
 * Adds a contact to a group: the contact is looked up by the number or id typed, and the group's
 * members are saved with it added. The dismiss listener is told when the dialog closes.
 */
public class AddMembersDialog extends DialogFragment implements HttpErrorListener {

    public static final String TAG = "AddMembersDialog";

    private ContactGroup group;
    private DialogInterface.OnDismissListener dismissListener;

    public void setGroup(ContactGroup group) {
        this.group = group;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null root because the view is handed to the AlertDialog, which attaches it.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_add_member, null);
        // Captured by the OK lambda, so the text is read when the button is pressed, not when the
        // dialog is built.
        EditText memberField = view.findViewById(R.id.memberId);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.add_to_groups)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> addMember(memberField.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void addMember(String identifier) {
        // With no group or a blank entry, OK closes the dialog without a message or a request.
        if (group == null || TextUtils.isEmpty(identifier)) {
            return;
        }
        Contact2 contact = ContactsManager.getInstance().findContact(identifier);
        if (contact == null) {
            Toast.makeText(AppUtils.getAppContext(), R.string.contact_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        // The request replaces the group's whole member list, so the current members must be sent
        // along with the new one.
        List<Contact2> members = new ArrayList<>();
        if (group.getMembers() != null) {
            for (GroupMember member : group.getMembers()) {
                // Members whose contact cannot be loaded are left out of the list sent.
                if (member.getContact() != null) {
                    members.add(member.getContact());
                }
            }
        }
        // Uses Contact2's equals; if the contact is already a member, nothing is sent and no
        // message is shown.
        if (!members.contains(contact)) {
            members.add(contact);
            // Passes this dialog as the listener, so the result arrives in onRequestCompleted.
            ContactsManager.getInstance().replaceGroupMembers(group.getId(), members, this);
        }
    }

    /**
     * The save ends after the dialog has closed; only a failure is shown.
     */
    @Override
    public void onRequestCompleted(int statusCode) {
        // Any code but 200 counts as a failure; for example 204 still shows the failure toast.
        if (statusCode != 200) {
            Context context = AppUtils.getAppContext();
            // Posted to the main handler so the toast is made on the main thread, whichever thread
            // reports the result.
            AppUtils.getMainHandler().post(() -> Toast.makeText(context, R.string.group_update_failed, Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwards the close so the caller can refresh, for example its member list.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
