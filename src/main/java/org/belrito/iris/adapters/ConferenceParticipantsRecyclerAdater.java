/*
 * Binds conference participants through bindContact, a package-level static helper that other row
 * types can call with their own views. The contacts list sets the row count and order; the
 * presences list only decides whether a presence is looked up at all.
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

import java.util.List;

import org.belrito.iris.contacts.GoogleApiManager;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactPhoneNumber;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

/**
 * Rows of the conference participants: name, number and, when presence has been loaded for the
 * participant, a presence dot on the avatar. Both lists are the screen's own and are read as they
 * change.
 */
public class ConferenceParticipantsRecyclerAdater extends RecyclerView.Adapter<ConferenceParticipantsRecyclerAdater.ParticipantViewHolder> {

    private final Context context;
    private final List<Contact2> contacts;
    /**
     * Read at each bind; while it is null or empty no presence is passed to any avatar.
     */
    private final List<PresenceBean> presences;
    private final AvatarDrawableGenerator avatarGenerator;

    public ConferenceParticipantsRecyclerAdater(Context context, List<Contact2> contacts, List<PresenceBean> presences) {
        this.context = context;
        this.contacts = contacts;
        this.presences = presences;
        this.avatarGenerator = new AvatarDrawableGenerator(context);
    }

    @Override
    public int getItemCount() {
        // A null contacts list shows no rows.
        return contacts != null ? contacts.size() : 0;
    }

    @NonNull
    @Override
    public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.participant_item, parent, false);
        return new ParticipantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position) {
        Contact2 contact = contacts.get(position);
        bindContact(context, avatarGenerator, contact, presences, holder.avatar, holder.name, holder.number);
    }

    /**
     * Fills a contact row: the contact's name as the app formats it, first phone number, and an initials avatar with the
     * contact's presence from the list, if any.
     */
    static void bindContact(Context context, AvatarDrawableGenerator avatarGenerator, Contact2 contact,
                            List<PresenceBean> presences, ImageView avatar, TextView name, TextView number) {
        // The formatted name is also the one the avatar's initials are drawn from.
        String displayName = AppUtils.formatContactName(contact, true);
        name.setText(displayName);
        name.setTextColor(BrandingHelper.resolveColor(context, R.color.PrimaryContentText));
        List<ContactPhoneNumber> numbers = contact.getPhoneNumbers();
        // Only the first phone number is shown; a contact with no numbers, or a null list, gets an
        // empty line.
        number.setText(numbers != null && !numbers.isEmpty() ? numbers.get(0).getNumber() : "");
        number.setTextColor(BrandingHelper.resolveColor(context, R.color.SecondaryContentText));
        // The list is only a gate: the presence itself comes from
        // GoogleApiManager.findPresenceBean for the contact, so a non-empty list that lacks this
        // contact still gives whatever that lookup returns.
        PresenceBean presence = presences != null && !presences.isEmpty()
                ? GoogleApiManager.getInstance().findPresenceBean(contact, null) : null;
        // First and last name go with the display name so the generator gets the name parts;
        // presence is null here whenever the list was empty.
        avatarGenerator.loadAvatarForNameParts(contact.getFirstName(), avatar, displayName, contact.getLastName(),
                AvatarDrawableGenerator.Companion.getTypeAvatar(), presence);
    }

    static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView number;

        ParticipantViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            number = itemView.findViewById(R.id.number);
        }
    }
}
