/*
 * Binds call log entries to swipeable rows. Each row's name comes from getDisplayName, which
 * prefers the contact CallHistoryManager resolves for the entry over the server's name and the
 * address. The selected entry is matched by call id whenever a row binds, and the one click
 * listener passed in receives taps on every row's delete button, with the entry as the view's tag.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bt.btcloudvoice.R;

import java.util.ArrayList;

import org.belrito.iris.contacts.CallHistoryManager;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.customviews.SwipeLayout;
import org.belrito.iris.datamodel.db.CallLogEntry;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

/**
 * Rows of the call history: who called or was called, the number, the direction and the time. A
 * row swipes open to a delete button that carries the entry as its tag. The entry with call id
 * "-1000" is the empty spacer the screen appends after a full list, and shows nothing.
 */
public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> {

    /**
     * Call id that marks the spacer entry; compared with equals, so only this exact string counts.
     */
    private static final String SPACER_CALL_ID = "-1000";

    private final Context context;
    private final ArrayList<CallLogEntry> callLogs;
    private final View.OnClickListener listener;
    private final AvatarDrawableGenerator avatarGenerator;
    /**
     * Matched by call id, not identity, so a reloaded copy of the selected entry is still drawn as
     * selected; setting it notifies nothing, so only rows bound afterwards show the change.
     */
    private CallLogEntry selectedCallLog;

    public CallLogAdapter(Context context, ArrayList<CallLogEntry> callLogs, View.OnClickListener listener) {
        this.context = context;
        this.callLogs = callLogs;
        this.listener = listener;
        this.avatarGenerator = new AvatarDrawableGenerator(context);
    }

    /**
     * The position must lie inside the list; there is no range check here.
     */
    public Object getItem(int position) {
        return callLogs.get(position);
    }

    /**
     * The entry drawn as selected (the one whose details are shown); null for none.
     */
    public void setSelectedCallLog(CallLogEntry selectedCallLog) {
        this.selectedCallLog = selectedCallLog;
    }

    /**
     * The height of one row, in pixels.
     */
    public int getItemHeight() {
        return context.getResources().getDimensionPixelSize(R.dimen.call_log_item_height);
    }

    /**
     * The name resolved for the entry's address, else the name the server gave, else the address.
     */
    public String getDisplayName(CallLogEntry entry) {
        // Example: an entry whose address resolves to a contact named "Ann" shows "Ann"; with no
        // contact and no server name it shows the address.
        CallHistoryManager.ContactEntry contactEntry = CallHistoryManager.getInstance().getEntry(entry);
        if (contactEntry != null && !TextUtils.isEmpty(contactEntry.getDisplayName())) {
            return contactEntry.getDisplayName();
        }
        if (!TextUtils.isEmpty(entry.getDisplayName())) {
            return entry.getDisplayName();
        }
        return entry.getDisplayAddress();
    }

    @Override
    public int getItemCount() {
        return callLogs != null ? callLogs.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the call id's String hash, so a row keeps its id when entries move; an
        // entry without call id falls back to its position.
        String callId = callLogs.get(position).getCallId();
        return callId != null ? callId.hashCode() : position;
    }

    @NonNull
    @Override
    public CallLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_log_item, parent, false);
        return new CallLogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CallLogViewHolder holder, int position) {
        CallLogEntry entry = callLogs.get(position);
        boolean spacer = SPACER_CALL_ID.equals(entry.getCallId());
        // The spacer is made invisible rather than gone so it still takes a row's height at the
        // end of the list, and it cannot be swiped.
        holder.swipeLayout.setVisibility(spacer ? View.INVISIBLE : View.VISIBLE);
        holder.swipeLayout.setSwipeEnabled(!spacer);
        // A recycled row may come from one left swiped open, so every bind closes the layout.
        holder.swipeLayout.close();
        if (spacer) {
            return;
        }

        String name = getDisplayName(entry);
        holder.name.setText(name);
        holder.name.setTextColor(BrandingHelper.resolveColor(context, R.color.PrimaryContentText));
        holder.number.setText(entry.getDisplayAddress());
        holder.number.setTextColor(BrandingHelper.resolveColor(context, R.color.SecondaryContentText));
        // A start time of null or 0 means none was recorded, so the creation time is shown
        // instead; if both are null the time is blank.
        Long time = entry.getStartTime() != null && entry.getStartTime() != 0 ? entry.getStartTime() : entry.getCreatedAt();
        holder.time.setText(time != null ? DateUtils.getRelativeTimeSpanString(time) : "");
        holder.time.setTextColor(BrandingHelper.resolveColor(context, R.color.TertiaryContentText));

        // Null flags count as incoming, and isOutgoing is then not called.
        boolean outgoing = entry.getFlags() != null && entry.isOutgoing();
        holder.direction.setImageResource(outgoing ? R.drawable.call_outgoing : R.drawable.call_incoming);
        holder.direction.setContentDescription(context.getString(outgoing ? R.string.call_outgoing : R.string.call_incoming));
        avatarGenerator.loadAvatarForNameParts(null, holder.avatar, name, null,
                AvatarDrawableGenerator.Companion.getTypeAvatar(), null);

        boolean selected = selectedCallLog != null && TextUtils.equals(selectedCallLog.getCallId(), entry.getCallId());
        holder.content.setSelected(selected);

        // The same listener serves every row, so it finds the entry to delete from the view's tag.
        holder.delete.setTag(entry);
        holder.delete.setOnClickListener(listener);
        AppUtils.tintImage(holder.delete, R.color.PrimaryButtonReverse);
    }

    static class CallLogViewHolder extends RecyclerView.ViewHolder {
        final SwipeLayout swipeLayout;
        final View content;
        final ImageView avatar;
        final TextView name;
        final TextView number;
        final TextView time;
        final ImageView direction;
        final ImageView delete;

        CallLogViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipeLayout);
            content = itemView.findViewById(R.id.rowContent);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            number = itemView.findViewById(R.id.number);
            time = itemView.findViewById(R.id.time);
            direction = itemView.findViewById(R.id.direction);
            delete = itemView.findViewById(R.id.swipeDelete);
        }
    }
}
