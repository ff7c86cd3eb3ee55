// Stand-in for the SCF messaging/presence SDK (com.cisco.uc), which no registry serves: a file
// attached to a message.
package com.cisco.uc;

public class Attachment {

    private final int type;

    public Attachment(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
