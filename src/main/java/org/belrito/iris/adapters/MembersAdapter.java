/*
 * Shows a list of Contact2 rows in a RecyclerView. Each row is drawn by
 * ConferenceParticipantsRecyclerAdater.bindContact from the contact and the shared presence list.
 * The adapter holds the caller's lists, not copies, so the caller changes them and then notifies
 * the adapter. Two things decide at bind time whether a row can swipe open: setParticipantMode and
 * AppUtils.isGroupEditingAllowed. The remove button hands its contact to the caller's click
 * listener through the button's tag.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.customviews.SwipeLayout;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.AppUtils;

/**
 * Rows of a group's members, or of a list of participants: name, number and presence. A group
 * member's row swipes open to a remove button that carries the contact as its tag; participant
 * rows don't swipe.
 */
public class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.MemberViewHolder> {

    private final Context context;
    private final List<Contact2> contacts;
    private final ArrayList<PresenceBean> presences;
    private final View.OnClickListener listener;
    private final AvatarDrawableGenerator avatarGenerator;
    /**
     * Read on each bind, so after a change the rows only switch their swipe behaviour once they
     * are bound again.
     */
    private boolean participantMode;

    public MembersAdapter(Context context, List<Contact2> contacts, ArrayList<PresenceBean> presences,
                          View.OnClickListener listener) {
        this.context = context;
        this.contacts = contacts;
        this.presences = presences;
        this.listener = listener;
        this.avatarGenerator = new AvatarDrawableGenerator(context);
    }

    public void setParticipantMode(boolean participantMode) {
        this.participantMode = participantMode;
    }

    public Object getItem(int position) {
        // Positions out of range, including -1, give null instead of throwing.
        return position >= 0 && position < getItemCount() ? contacts.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before the members are loaded.
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        String contactId = contacts.get(position).getContactId();
        // The hash of the contact id serves as the item id. A contact without an id falls back to
        // its position, so a contact at position 3 gets id 3.
        return contactId != null ? contactId.hashCode() : position;
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_item, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        Contact2 contact = contacts.get(position);
        ConferenceParticipantsRecyclerAdater.bindContact(context, avatarGenerator, contact, presences,
                holder.avatar, holder.name, holder.number);
        // A row can swipe only when it is a group member's row and group editing is allowed.
        boolean removable = !participantMode && AppUtils.isGroupEditingAllowed();
        holder.swipeLayout.setSwipeEnabled(removable);
        // Holders are reused, so a row left swiped open for one contact would otherwise show open
        // for the next contact bound into it.
        holder.swipeLayout.close();
        // The listener receives the clicked view and reads the contact to remove from this tag.
        // Setting the tag on every bind keeps it in step with the reused row.
        holder.delete.setTag(contact);
        holder.delete.setOnClickListener(listener);
        AppUtils.tintImage(holder.delete, R.color.PrimaryButtonReverse);
    }

    static class MemberViewHolder extends RecyclerView.ViewHolder {
        final SwipeLayout swipeLayout;
        final ImageView avatar;
        final TextView name;
        final TextView number;
        final ImageView delete;

        MemberViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipeLayout);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            number = itemView.findViewById(R.id.number);
            delete = itemView.findViewById(R.id.swipeDelete);
        }
    }
}
