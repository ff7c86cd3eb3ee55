// Stand-in for the SCF messaging/presence SDK (com.cisco.uc), which no registry serves: a user's
// presence. States: 2 online, 3 away (with the last active time), 4 do not disturb (with its expiry),
// 5 out of office, 6 in a meeting, 7 in a call, 8 presenting.
package com.cisco.uc;

import java.util.Date;

public class Presence {

    private final int presenceState;
    private final Date lastActiveTime;
    private final Date expiresTime;

    public Presence(int presenceState, Date lastActiveTime, Date expiresTime) {
        this.presenceState = presenceState;
        this.lastActiveTime = lastActiveTime;
        this.expiresTime = expiresTime;
    }

    public int getPresenceState() {
        return presenceState;
    }

    public Date getLastActiveTime() {
        return lastActiveTime;
    }

    public Date getExpiresTime() {
        return expiresTime;
    }
}
