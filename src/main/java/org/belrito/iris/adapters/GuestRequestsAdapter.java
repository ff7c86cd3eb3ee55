/*
 * Binds pending room join requests to rows with accept and reject buttons. The click listener is
 * set separately after construction and read at bind time, so rows bound before it is set keep a
 * null listener until they are bound again.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bt.btcloudvoice.R;

import java.util.List;

import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

/**
 * Rows of the pending guest and room join requests: who asks, for which room, and accept and
 * reject buttons that carry the request as their tag.
 */
public class GuestRequestsAdapter extends RecyclerView.Adapter<GuestRequestsAdapter.RequestViewHolder> {

    private final Context context;
    private final List<MUCInfo> requests;
    /**
     * Not final and may stay null; the buttons then have no handler.
     */
    private View.OnClickListener clickListener;

    public GuestRequestsAdapter(Context context, List<MUCInfo> requests) {
        this.context = context;
        this.requests = requests;
    }

    /**
     * Told of taps on the accept and reject buttons.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return requests != null ? requests.size() : 0;
    }

    @NonNull
    @Override
    public RequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guest_request_item, parent, false);
        return new RequestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RequestViewHolder holder, int position) {
        MUCInfo request = requests.get(position);
        // Name fallback: the formatted first and last name, else the participant's nick, else the
        // inviter's JID; a request with only a nick shows the nick.
        String name = AppUtils.formatDisplayName(request.getFirstName(), request.getLastName());
        if (TextUtils.isEmpty(name)) {
            name = !TextUtils.isEmpty(request.getParticipantNick()) ? request.getParticipantNick() : request.getInviterJid();
        }
        holder.name.setText(name);
        holder.name.setTextColor(BrandingHelper.resolveColor(context, R.color.PrimaryContentText));
        // The room line shows the room JID unchanged.
        holder.room.setText(request.getRoomJid());
        holder.room.setTextColor(BrandingHelper.resolveColor(context, R.color.SecondaryContentText));
        // Both buttons carry the same request, so the listener tells accept from reject by the
        // view tapped.
        holder.accept.setTag(request);
        holder.accept.setOnClickListener(clickListener);
        holder.reject.setTag(request);
        holder.reject.setOnClickListener(clickListener);
    }

    static class RequestViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView room;
        final Button accept;
        final Button reject;

        RequestViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            room = itemView.findViewById(R.id.room);
            accept = itemView.findViewById(R.id.accept);
            reject = itemView.findViewById(R.id.reject);
        }
    }
}
