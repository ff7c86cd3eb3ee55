/*
 * Holds a chat-list row that shows information about a room and a time-gap header. bindRoomInfo
 * asks MucInfoHelper for the room-info text of a MUCInfo and renders it as HTML into the text
 * view.
 */
package org.belrito.iris.viewholder;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bt.btcloudvoice.R;

import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.contacts.MucInfoHelper;

public class RoomInfoViewHolder extends RecyclerView.ViewHolder{

    private TextView roomInfoView;

    private RelativeLayout timeGapLayout;

    private TextView timeGapText;

    public RoomInfoViewHolder(View itemView) {
        super(itemView);
        this.roomInfoView = itemView.findViewById(R.id.roomInfoView);
        this.timeGapLayout =  itemView.findViewById(R.id.timeGap);
        this.timeGapText = itemView.findViewById(R.id.timestampgap);
    }


    public TextView getRoomInfoView() {
        return roomInfoView;
    }

    public void bindRoomInfo(MUCInfo mucInfo) {

        // Html.fromHtml with a flags argument exists only from API 24 (N), so older devices use
        // the one-argument form; in compact mode, block elements are separated by single line
        // breaks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            roomInfoView.setText(Html.fromHtml(MucInfoHelper.getInstance().getRoomInfoText(mucInfo), Html.FROM_HTML_MODE_COMPACT));
        } else {
            roomInfoView.setText(Html.fromHtml( MucInfoHelper.getInstance().getRoomInfoText(mucInfo)));
        }
    }

    public TextView getTimeGapText() {
        return timeGapText;
    }


    public RelativeLayout getTimeGapLayout() {
        return timeGapLayout;
    }

}
