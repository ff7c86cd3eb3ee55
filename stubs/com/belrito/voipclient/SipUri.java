// Stand-in for the SIP phone stack's URI object (a device; no registry serves it).
package com.belrito.voipclient;

/**
 * The client's IUri: the address text as given, with "sip:" added when no scheme is present.
 */
final class SipUri implements IUri {

    private final String value;

    SipUri(String value) {
        this.value = value.contains(":") ? value : "sip:" + value;
    }

    @Override
    public String toString() {
        return value;
    }
}
