/*
 * Drives the side menu list: getItemViewType picks the header for position 0 and, elsewhere, a
 * switch, divider or plain row from the NavLink at that position, and view creation and binding
 * follow that choice. The header's content lives in ProfileItem and Banner, which keep the last
 * bound header holder so their setters update it in place; values set before any header is bound
 * are applied when it binds. Row taps go to ItemClickListener with the current position, header
 * taps to the view listeners, and the VoIP switch to the checked-change listener.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bt.btcloudvoice.R;

import java.util.ArrayList;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.AppNotification;
import org.belrito.iris.datamodel.NavLink;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

/**
 * The side menu. Row 0 is the header: the user's profile (name and avatar), the notification
 * banner and the shortcut buttons. The other rows are the menu's NavLinks: a divider for a row
 * with neither label nor icon, a switch for the use-VoIP row, else an icon and a label (a web
 * link row without a label shows its link). Disabled rows are dimmed.
 */
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types; the header depends only on position 0, the others on the NavLink.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DIVIDER = 1;
    private static final int TYPE_SWITCH = 2;
    private static final int TYPE_ITEM = 3;

    private final Context context;
    private final ArrayList<NavLink> items;
    private final ItemClickListener itemClickListener;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * Starts hidden, so the pull shortcut shows only after setCallPullHidden(false).
     */
    private boolean callPullHidden = true;
    /**
     * Created with the adapter and kept across rebinds, so their values survive the header holder
     * being recycled.
     */
    private final ProfileItem profileItem = new ProfileItem();
    private final Banner banner = new Banner();

    public ItemAdapter(Context context, ArrayList<NavLink> items, ItemClickListener itemClickListener) {
        this.context = context;
        this.items = items;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Told of taps on the header's profile, presence, banner and shortcut views.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Told of long presses on the header's shortcut views.
     */
    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    /**
     * Told when the use-VoIP switch is turned; the switch's R.id.preference_slideswitch tag holds
     * the row's position.
     */
    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    /**
     * Hides the header's call pull shortcut, for when there is no call to pull.
     */
    public void setCallPullHidden(boolean callPullHidden) {
        this.callPullHidden = callPullHidden;
        // Rebinds only the header, where the pull shortcut lives.
        notifyItemChanged(0);
    }

    public ProfileItem getProfileItem() {
        return profileItem;
    }

    public Banner getBanner() {
        return banner;
    }

    /**
     * The menu row with the given action id, or null.
     */
    public NavLink getItemById(int actionId) {
        int position = getPositionById(actionId);
        return position != RecyclerView.NO_POSITION ? items.get(position) : null;
    }

    /**
     * The position of the menu row with the given action id, or RecyclerView.NO_POSITION.
     */
    public int getPositionById(int actionId) {
        // Starts at 1 because position 0 is the header, so items.get(0) is never matched. Example:
        // if the row with this action id sits at index 3, the result is 3; an absent id gives
        // NO_POSITION (-1).
        for (int i = 1; i < getItemCount(); i++) {
            if (items.get(i).getActionId() == actionId) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        NavLink link = items.get(position);
        // The use-VoIP check comes first, so that row is a switch even if it has no label, icon or
        // link.
        if (link.getActionId() == context.getResources().getInteger(R.integer.menu_use_voip)) {
            return TYPE_SWITCH;
        }
        // A divider needs all three empty: no label, no icon and no link; a row with only a link
        // is a plain row showing its URL.
        if (link.getLabelResId() == 0 && link.getIconResId() == 0 && link.getLink() == null) {
            return TYPE_DIVIDER;
        }
        return TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderHolder(inflater.inflate(R.layout.side_menu_header, parent, false));
            case TYPE_DIVIDER:
                // Dividers have nothing to bind, so a bare anonymous holder is enough;
                // onBindViewHolder skips it as neither header nor row.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.side_menu_divider, parent, false)) {
                };
            default:
                // Switch and plain rows share RowHolder; slideSwitch is null when the inflated
                // layout has no R.id.slideswitch view, and bindRow then skips the switch setup.
                return new RowHolder(inflater.inflate(viewType == TYPE_SWITCH ? R.layout.side_menu_switch_item
                        : R.layout.side_menu_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            bindHeader((HeaderHolder) holder);
        } else if (holder instanceof RowHolder) {
            bindRow((RowHolder) holder, position);
        }
    }

    private void bindHeader(HeaderHolder holder) {
        profileItem.bind(holder);
        banner.bind(holder);
        holder.pullCall.setVisibility(callPullHidden ? View.GONE : View.VISIBLE);
        // Listeners are set on every bind, so listeners installed later reach the header once it
        // is rebound.
        for (View view : new View[]{holder.profile, holder.presence, holder.bannerView}) {
            view.setOnClickListener(onClickListener);
        }
        // Only the shortcut buttons take long presses.
        for (View view : new View[]{holder.callRoom, holder.pullCall, holder.more}) {
            view.setOnClickListener(onClickListener);
            view.setOnLongClickListener(onLongClickListener);
        }
    }

    private void bindRow(RowHolder holder, int position) {
        NavLink link = items.get(position);
        // Label choice: the label resource, else the link's URL, else an empty string.
        String label = link.getLabelResId() != 0 ? context.getString(link.getLabelResId())
                : link.getLink() != null ? link.getLink().getUrl() : "";
        holder.label.setText(label);
        holder.label.setTextColor(BrandingHelper.resolveColor(context, R.color.PrimaryContentText));
        // Screen readers then read the label followed by the action hint after a comma, such as
        // "Settings, opens settings".
        if (link.getActionHint() != 0) {
            holder.itemView.setContentDescription(label + ", " + context.getString(link.getActionHint()));
        }
        if (link.getIconResId() != 0) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(AppUtils.getTintedDrawable(link.getIconResId(), R.color.SecondaryContentText));
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so labels of rows with and
            // without icons line up.
            holder.icon.setVisibility(View.INVISIBLE);
        }
        holder.itemView.setEnabled(link.isEnabled());
        // Disabled rows are drawn at 40% opacity and take no taps.
        holder.itemView.setAlpha(link.isEnabled() ? 1.0f : 0.4f);
        // The position is read when tapped, not when bound, so a row moved since binding reports
        // where it is now.
        holder.itemView.setOnClickListener(v -> onRowClicked(holder));
        if (holder.slideSwitch != null) {
            // The listener is removed before setChecked, so restoring the stored state on bind
            // does not report a change as if the user had turned the switch.
            holder.slideSwitch.setOnCheckedChangeListener(null);
            holder.slideSwitch.setChecked(link.isChecked());
            holder.slideSwitch.setEnabled(link.isEnabled());
            // The position is stored at bind time; if rows move without a rebind, the tag keeps
            // the old position.
            holder.slideSwitch.setTag(R.id.preference_slideswitch, position);
            holder.slideSwitch.setOnCheckedChangeListener(checkedChangeListener);
        }
    }

    private void onRowClicked(RowHolder holder) {
        int position = holder.getAdapterPosition();
        // NO_POSITION means the row is being removed or not yet laid out, so such taps are
        // dropped.
        if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
            itemClickListener.onItemClick(position);
        }
    }

    /**
     * Told of taps on menu rows, with the row's position.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * The user shown at the top of the menu.
     */
    public class ProfileItem {
        /**
         * Kept so setDisplayName can be called before the header exists; bind shows it then.
         */
        private String displayName;
        /**
         * The header holder last bound; null until the header binds for the first time.
         */
        private HeaderHolder holder;

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
            if (holder != null) {
                holder.name.setText(displayName);
            }
        }

        /**
         * Shows the user's initials avatar for the name set.
         */
        public void loadAvatar(Context context) {
            // Does nothing until a header is bound; bind calls it so the avatar appears then.
            if (holder != null) {
                new AvatarDrawableGenerator(context).loadAvatarForNameParts(null, holder.avatar, displayName, null,
                        AvatarDrawableGenerator.Companion.getTypeAvatar(), null);
            }
        }

        private void bind(HeaderHolder holder) {
            this.holder = holder;
            holder.name.setText(displayName);
            holder.name.setTextColor(BrandingHelper.resolveColor(context, R.color.PrimaryText));
            loadAvatar(context);
        }
    }

    /**
     * The last notification, shown under the profile when visible.
     */
    public class Banner {
        /**
         * Hidden until setVisibility is called; the value is reapplied every time the header
         * rebinds.
         */
        private int visibility = View.GONE;
        private AppNotification notification;
        private HeaderHolder holder;

        public void setVisibility(int visibility) {
            this.visibility = visibility;
            if (holder != null) {
                holder.bannerView.setVisibility(visibility);
            }
        }

        public void setNotification(Context context, AppNotification notification) {
            this.notification = notification;
            // Before the header binds only the notification is stored; bind later shows it with
            // the adapter's context.
            if (holder != null) {
                showNotification(context);
            }
        }

        private void showNotification(Context context) {
            holder.bannerMessage.setText(notification != null ? notification.getMessage() : "");
            // A time of 0 or less, or no notification, leaves the time empty.
            holder.bannerTime.setText(notification != null && notification.getTime() > 0
                    ? DateUtils.getRelativeTimeSpanString(notification.getTime()) : "");
            // The time view is hidden whenever its text is empty, so a notification without a time
            // shows only its message.
            holder.bannerTime.setVisibility(TextUtils.isEmpty(holder.bannerTime.getText()) ? View.GONE : View.VISIBLE);
        }

        private void bind(HeaderHolder holder) {
            this.holder = holder;
            holder.bannerView.setVisibility(visibility);
            showNotification(context);
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final View profile;
        final ImageView avatar;
        final TextView name;
        final View presence;
        final View bannerView;
        final TextView bannerMessage;
        final TextView bannerTime;
        final View callRoom;
        final View pullCall;
        final View more;

        HeaderHolder(View itemView) {
            super(itemView);
            profile = itemView.findViewById(R.id.slider_header);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            presence = itemView.findViewById(R.id.presence_container);
            bannerView = itemView.findViewById(R.id.sliderNotificationPanel);
            bannerMessage = itemView.findViewById(R.id.bannerMessage);
            bannerTime = itemView.findViewById(R.id.bannerTime);
            callRoom = itemView.findViewById(R.id.shortcut_call_room_layout);
            pullCall = itemView.findViewById(R.id.shortcut_pull_call_layout);
            more = itemView.findViewById(R.id.shortcut_more_layout);
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;
        final SwitchCompat slideSwitch;

        RowHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            label = itemView.findViewById(R.id.label);
            slideSwitch = itemView.findViewById(R.id.slideswitch);
        }
    }
}
