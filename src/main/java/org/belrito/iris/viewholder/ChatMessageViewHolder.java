/*
 * Holds the views shared by every chat message row, each looked up once by id from the row view so
 * an adapter can fill them without searching again, and keeps the layout type chosen for the row
 * so binding code can tell which row layout it is filling. Subclasses such as
 * BroadcastMessageViewHolder call this constructor and then look up their own extra views from the
 * same item view. The getters return the cached references and change nothing.
 */
package org.belrito.iris.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bt.btcloudvoice.R;

import org.belrito.iris.util.AppUtils;

/**
 * The Class ChatMessageViewHolder.
 */
public class ChatMessageViewHolder extends RecyclerView.ViewHolder {

    /** The profile image. */
    private ImageView profileImage ;

    /** The timestamp. */
    private TextView timestamp ;

    /** The item divider. */
    private View itemDivider ;

    /** The sender name. */
    private TextView senderName ;

    /** The message root. */
    private View messageRoot ;

    /** The send error image. */
    private ImageView sendErrorImage ;


    /**  layout type. */
    private int layoutType ;

    private View balloonRoot ;

    private TextView timeView ;

    private RelativeLayout timeGapLayout;

    private TextView timeGapText;

    private RelativeLayout incomingRoot ;

    /**
     * Instantiates a new chat message view holder.
     *
     * @param itemView
     *            the item view
     * @param layoutType the layout type
     */
    ChatMessageViewHolder(View itemView, int layoutType) {
        // The constructor has no access modifier, so only classes in this package, such as the
        // subclasses here, can create a holder directly; super keeps itemView as the holder's
        // root.
        super(itemView);
        // Stored exactly as passed in and returned unchanged by getLayoutType.
        this.layoutType = layoutType ;
        // findViewById returns null when the inflated layout has no view with that id, so for a
        // layout that lacks one of these ids the matching getter returns null and callers must
        // allow for that.
        this.incomingRoot = itemView.findViewById(R.id.incoming_root);
        this.profileImage = (ImageView) itemView.findViewById(R.id.chatProfile);
        this.timestamp = (TextView) itemView.findViewById(R.id.timestamp);
        this.timeGapLayout = (RelativeLayout) itemView.findViewById(R.id.timeGap);
        this.timeGapText =(TextView) itemView.findViewById(R.id.timestampgap);
        this.itemDivider = (View) itemView.findViewById(R.id.chatItemDivider);
        this.senderName = (TextView) itemView.findViewById(R.id.senderName);
        this.messageRoot = (View) itemView.findViewById(R.id.chatMessageRoot);
        this.balloonRoot = (View)itemView.findViewById(R.id.baloonRootItem);
        this.sendErrorImage =  itemView.findViewById(R.id.msgSendErrorImg);
        this.timeView = itemView.findViewById(R.id.timeView);
        // The send-error icon is tinted with SymbolicRed once, here at creation, so binding code
        // only has to show or hide it.
        AppUtils.tintImage(sendErrorImage,R.color.SymbolicRed);
    }


    public TextView getTimeGapText() {
        return timeGapText;
    }


    public TextView getTimestamp() {
        return timestamp;
    }


    public View getItemDivider() {
        return itemDivider;
    }


    public TextView getSenderName() {
        return senderName;
    }


    public View getMessageRoot() {
        return messageRoot;
    }


    public ImageView getSendErrorImage() {
        return sendErrorImage;
    }


    public ImageView getProfileImage() {
        return profileImage;
    }


    public int getLayoutType() {
        return layoutType;
    }

    public View getBalloonRoot() {
        return balloonRoot;
    }

    public TextView getTimeView() {
        return timeView;
    }


    public RelativeLayout getTimeGapLayout() {
        return timeGapLayout;
    }


    public RelativeLayout getIncomingRoot() {
        return incomingRoot;
    }


}
