/*
 * Adds two fixed values to the library Contact: the name given for the remote party and another
 * number for it. Both are set only through the constructor and never change.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.xsilibrary.directory.Contact;

/**
 * The far end of a call as the calling module reports it: a directory contact with the name the
 * network gave the caller and a second number the caller can be reached on.
 */
public class RemoteContactInfo extends Contact {

    private final String remoteName;
    private final String alternateNumber;

    public RemoteContactInfo(String remoteName, String alternateNumber) {
        this.remoteName = remoteName;
        this.alternateNumber = alternateNumber;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public String getAlternateNumber() {
        return alternateNumber;
    }
}
