/*
 * Adds the room's participant list to the envelope. getParticipants returns it as held, and it is
 * null when the reply has none.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.MUCParticipant;

import java.util.List;

/**
 * The participants of a room.
 */
public class MUCParticipantList extends UMSResponse {

    private List<MUCParticipant> participants;

    public List<MUCParticipant> getParticipants() {
        return participants;
    }
}
