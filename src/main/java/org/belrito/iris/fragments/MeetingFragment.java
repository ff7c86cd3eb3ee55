/*
 * Reads the room invitation and guest join link from MucInfoHelper once, when the view is created,
 * and keeps them in fields. Copying and emailing then use exactly the values on screen. An empty
 * value produces an error toast instead of copying or emailing. The values are not refreshed while
 * the screen stays open.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bt.btcloudvoice.R;

import org.belrito.iris.contacts.MucInfoHelper;
import org.belrito.iris.util.AppUtils;

/**
 * The user's meeting room: its invitation and guest join link, which can be copied or sent by
 * email, as the side menu's room shortcuts do.
 */
public class MeetingFragment extends BaseFragment {

    public static final String TAG = "MeetingFragment";

    private String invitation;
    private String guestLink;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meeting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.my_room), null, null, null, null);
        invitation = MucInfoHelper.getInstance().getRoomInvitation();
        guestLink = MucInfoHelper.getInstance().getGuestJoinLink();
        ((TextView) view.findViewById(R.id.meetingInvitation)).setText(
                TextUtils.isEmpty(invitation) ? getString(R.string.room_info_not_available) : invitation);
        ((TextView) view.findViewById(R.id.meetingGuestLink)).setText(guestLink);
        view.findViewById(R.id.meetingCopyInvitation).setOnClickListener(v -> copy(invitation));
        view.findViewById(R.id.meetingCopyGuestLink).setOnClickListener(v -> copy(guestLink));
        view.findViewById(R.id.meetingEmailInvitation).setOnClickListener(v -> emailInvitation());
    }

    private void copy(String text) {
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(getContext(), R.string.unable_to_process, Toast.LENGTH_SHORT).show();
        } else {
            AppUtils.copyToClipboard(requireContext(), text);
        }
    }

    private void emailInvitation() {
        if (TextUtils.isEmpty(invitation)) {
            Toast.makeText(getContext(), R.string.unable_to_process, Toast.LENGTH_SHORT).show();
        } else {
            // The subject string is a format filled with the app's full name, and the invitation
            // is the email body.
            AppUtils.sendEmail(requireContext(), String.format(getString(R.string.myroom_invitation_subject),
                    getString(R.string.app_full_name)), invitation, null, null);
        }
    }
}
