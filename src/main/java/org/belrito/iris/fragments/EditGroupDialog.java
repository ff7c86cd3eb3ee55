/*
 * Builds an alert dialog with a name field and sends an add or a rename through ContactsManager,
 * with itself as the listener for the HTTP result. The OK button reads the name when tapped and
 * the dialog closes; the request's status arrives later in onRequestCompleted, which posts its
 * reaction to the main handler. On success the dismiss listener is called twice: once on close
 * with the dialog, and once after the save with null, so a listener must accept null.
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

import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.http.HttpErrorListener;
import org.belrito.iris.util.AppUtils;

/**
 * Asks for a group name and creates the group, or renames the group given by "groupid" (with
 * "isNewgroupCreate" false and the current name in "groupname"). The change is saved in the
 * background; the dismiss listener is told when the dialog closes.
 */
public class EditGroupDialog extends DialogFragment implements HttpErrorListener {

    public static final String TAG = "EditGroupDialog";

    /**
     * Not kept in the arguments or the saved state, so a recreated dialog has no listener until it
     * is set again.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Defaults to true, so a dialog without arguments creates a new group.
        boolean create = args.getBoolean("isNewgroupCreate", true);
        String groupId = args.getString("groupid");
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_edit_group, null);
        EditText nameField = view.findViewById(R.id.groupName);
        // A missing "groupname" leaves the field empty.
        nameField.setText(args.getString("groupname"));
        return new AlertDialog.Builder(requireActivity())
                .setTitle(create ? R.string.add_group : R.string.edit_group)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> saveGroup(create, groupId, nameField.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void saveGroup(boolean create, String groupId, String name) {
        // A blank name sends nothing. The dialog still closes, and no message is shown.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (create) {
            ContactsManager.getInstance().addGroup(name, this);
        } else {
            // The new name comes first and the group id second.
            ContactsManager.getInstance().renameGroup(name, groupId, this);
        }
    }

    /**
     * The save ends after the dialog has closed: a failure is shown; a success tells the dismiss
     * listener again, so the groups it reloads include the change.
     */
    @Override
    public void onRequestCompleted(int statusCode) {
        // Any status other than 200, including other 2xx codes, counts as a failure. For example,
        // 201 shows the failure toast.
        if (statusCode != 200) {
            // The application context is used because the dialog has already closed by now.
            Context context = AppUtils.getAppContext();
            AppUtils.getMainHandler().post(() -> Toast.makeText(context, R.string.group_update_failed, Toast.LENGTH_SHORT).show());
        } else if (dismissListener != null) {
            // Passes null because the dialog is gone by the time the save ends.
            AppUtils.getMainHandler().post(() -> dismissListener.onDismiss(null));
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every close, whether by OK, Cancel or dismissing the dialog any other way, after
        // the base dismiss handling.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
