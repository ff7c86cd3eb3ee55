package org.belrito.iris.repository;

import com.belrito.android.umslibrary.model.MUCParticipant;

/**
 * The Interface MucListener.
 */
public interface MucListener {

    /**
     * Notify participant changed.
     *
     * @param jid the jid
     * @param participant  the participant
     */
    void notifyParticipantChanged(String jid, MUCParticipant participant);

    /**
     * Notify room changed.
     *
     * @param roomName   the room name
     * @param changeType the change type
     */
    void notifyRoomChanged(String roomName, String changeType);

}
