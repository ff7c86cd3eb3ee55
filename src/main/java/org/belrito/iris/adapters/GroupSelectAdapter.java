/*
 * Shows a list of group entries in a RecyclerView, each row holding the group's name and a
 * checkbox that mirrors whether the entry is selected. Each new view holder gets a branded, tinted
 * selector background, and binding fills in the name, text colour and checked state from the entry
 * at that position. The adapter keeps the caller's list reference, so changes to that list appear
 * only after the caller notifies the adapter.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bt.btcloudvoice.R;

import java.util.ArrayList;

import org.belrito.iris.fragments.GroupSelectFragment.GroupEntry;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

public class GroupSelectAdapter extends RecyclerView.Adapter<GroupSelectAdapter.GroupViewHolder> {
    ArrayList<GroupEntry> items;
    Context context;

    public GroupSelectAdapter(Context context, ArrayList<GroupEntry> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView asks for no rows and never reaches
        // getItem.
        return (this.items != null) ? this.items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Group ids are strings; their hash is the item id, so two ids with the same hash report
        // the same item id.
        return this.items.get(position).getGroup().getId().hashCode();
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_gruop_list_item, parent, false);

        Drawable listSelectorBackground;
        // Context.getDrawable(int) exists only from Lollipop on, so older releases go through
        // Resources instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listSelectorBackground = context.getDrawable(R.drawable.list_selector);
        } else {
            listSelectorBackground = context.getResources().getDrawable(R.drawable.list_selector);
        }

        // Mutating gives this row's drawable its own state, so tinting it does not change the
        // shared state that other rows built from list_selector use.
        listSelectorBackground = listSelectorBackground.mutate();
        BrandingHelper.tintColorDrawables(context, listSelectorBackground, R.color.PrimaryButton, R.color.PrimaryButtonReverse);
        itemView.setBackground(listSelectorBackground);

        return new GroupViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
        Drawable radioButtonCircle = AppUtils.getTintedDrawable(
                R.drawable.checkbox_selector, R.color.PrimaryButton);

        holder.getCheckBox().setButtonDrawable(radioButtonCircle);

        GroupEntry item = (GroupEntry) this.getItem(position);
        holder.getNameView().setText(item.getGroup().getName());
        holder.getNameView().setTextColor(BrandingHelper.resolveColor(context, R.color.PrimaryContentText));
        // The checked state is set on every bind because a recycled holder still shows the state
        // of the row it last displayed.
        holder.getCheckBox().setChecked(item.isSelected());
    }

    /**
     * Returns Object, hence the cast in onBindViewHolder, and throws for a position outside the
     * list.
     */
    public Object getItem(int position) {
        return this.items.get(position);
    }


    /**
     * Looks up the row's name and checkbox views once per holder, so binding does not repeat
     * findViewById.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private CheckBox checkBox;


        GroupViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.grpName);
            checkBox = (CheckBox) itemView.findViewById(R.id.grpCheckBox);
        }

        public TextView getNameView() {
            return nameView;
        }

        CheckBox getCheckBox() {
            return checkBox;
        }
    }
}
