package org.belrito.iris.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bt.btcloudvoice.R;

/**
 * The Class BroadcastMessageViewHolder.
 */
public class BroadcastMessageViewHolder extends ChatMessageViewHolder{

    /** The broadcast icon. */
    private ImageView broadcastIcon ;

    /** The message text. */
    private TextView messageText ;

    /**
     * Instantiates a new broadcast message view holder.
     *
     * @param itemView the item view
     * @param layoutType the layout type
     */
    public BroadcastMessageViewHolder(View itemView,int layoutType) {
        // The parent constructor runs first, so all shared views and the error tint are ready
        // before the broadcast views are found.
        super(itemView,layoutType);
        broadcastIcon = itemView.findViewById(R.id.chatBroadcast);
        // Both broadcast views are forced visible here because this holder always shows them;
        // binding code does not need to set that again.
        broadcastIcon.setVisibility(View.VISIBLE);
        messageText =  itemView.findViewById(R.id.chatMessage);
        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * Gets the message text.
     *
     * @return the message text
     */
    public TextView getMessageText() {
        return messageText;
    }

    /**
     * Gets the broadcast icon.
     *
     * @return the broadcast icon
     */
    public ImageView getBroadcastIcon() {
        return broadcastIcon;
    }


}
