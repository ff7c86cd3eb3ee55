/*
 * Binds contact groups to swipeable rows whose edit and delete buttons share the one listener
 * given, each carrying its group as the view's tag. Whether rows can swipe is asked of
 * AppUtils.isGroupEditingAllowed at every bind, so a change in that answer reaches a row only when
 * it is bound again.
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

import com.bt.btcloudvoice.R;

import java.util.List;

import org.belrito.iris.customviews.SwipeLayout;
import org.belrito.iris.datamodel.db.ContactGroup;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

/**
 * Rows of the contact groups: name and member count. A row swipes open to edit and delete buttons
 * that carry the group as their tag; they swipe only where groups may be edited.
 */
public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.GroupViewHolder> {

    private final Context context;
    private final List<ContactGroup> groups;
    private final View.OnClickListener listener;

    public GroupsAdapter(Context context, List<ContactGroup> groups, View.OnClickListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
    }

    public Object getItem(int position) {
        // A position out of range, such as NO_POSITION (-1), returns null instead of throwing.
        return position >= 0 && position < getItemCount() ? groups.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return groups != null ? groups.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The group id's String hash is the row id; a group without id falls back to its position.
        String id = groups.get(position).getId();
        return id != null ? id.hashCode() : position;
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
        ContactGroup group = groups.get(position);
        holder.name.setText(group.getName());
        holder.name.setTextColor(BrandingHelper.resolveColor(context, R.color.PrimaryContentText));
        // A group with a null member list counts as 0 members.
        int count = group.getMembers() != null ? group.getMembers().size() : 0;
        // The count is passed twice: once to pick the plural form, once as the number in the text;
        // 1 picks the single-member wording and 3 the other.
        holder.count.setText(context.getResources().getQuantityString(R.plurals.group_member_count, count, count));
        holder.count.setTextColor(BrandingHelper.resolveColor(context, R.color.SecondaryContentText));
        holder.swipeLayout.setSwipeEnabled(AppUtils.isGroupEditingAllowed());
        // A recycled row may have been left open, so it is closed on every bind.
        holder.swipeLayout.close();
        holder.edit.setTag(group);
        // Both buttons carry the same group, so the view passed to the listener is what tells edit
        // from delete.
        holder.edit.setOnClickListener(listener);
        holder.delete.setTag(group);
        holder.delete.setOnClickListener(listener);
        AppUtils.tintImage(holder.edit, R.color.PrimaryButtonReverse);
        AppUtils.tintImage(holder.delete, R.color.PrimaryButtonReverse);
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        final SwipeLayout swipeLayout;
        final TextView name;
        final TextView count;
        final ImageView edit;
        final ImageView delete;

        GroupViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipeLayout);
            name = itemView.findViewById(R.id.name);
            count = itemView.findViewById(R.id.memberCount);
            edit = itemView.findViewById(R.id.swipeEdit);
            delete = itemView.findViewById(R.id.swipeDelete);
        }
    }
}
