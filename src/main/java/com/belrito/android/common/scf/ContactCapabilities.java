/*
 * Mutable set of flags filled in through setters; each starts false, so a flag the module never
 * sets reads as not available.
 */
package com.belrito.android.common.scf;

/**
 * What the app can do with a conversation participant, as the module reports it to the messaging
 * client.
 */
public class ContactCapabilities {

    /**
     * The fields carry no synchronization, so setters and readers on different threads need
     * ordering from outside.
     */
    private boolean inContacts;
    private boolean canCall;
    private boolean canChat;
    private boolean hasOneToOneRoom;
    private boolean hasGroupRoom;
    /**
     * Kept apart from hasOneToOneRoom, so the two flags are set independently.
     */
    private boolean oneToOneRoomType;

    public void setInContacts(boolean inContacts) {
        this.inContacts = inContacts;
    }

    public void setCanCall(boolean canCall) {
        this.canCall = canCall;
    }

    public void setCanChat(boolean canChat) {
        this.canChat = canChat;
    }

    public void setHasOneToOneRoom(boolean hasOneToOneRoom) {
        this.hasOneToOneRoom = hasOneToOneRoom;
    }

    public void setHasGroupRoom(boolean hasGroupRoom) {
        this.hasGroupRoom = hasGroupRoom;
    }

    public void setOneToOneRoomType(boolean oneToOneRoomType) {
        this.oneToOneRoomType = oneToOneRoomType;
    }
}
