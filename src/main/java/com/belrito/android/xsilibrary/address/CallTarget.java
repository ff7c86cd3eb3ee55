package com.belrito.android.xsilibrary.address;

/**
 * A conference bridge to dial: its SIP address, the room URI, the dial-in number and the
 * security pin.
 */
public class CallTarget {

    private final SipAddress sipAddress;
    private final String uri;
    private final String number;
    private final String securityPin;

    public CallTarget(SipAddress sipAddress, String uri, String number, String securityPin) {
        this.sipAddress = sipAddress;
        this.uri = uri;
        this.number = number;
        this.securityPin = securityPin;
    }

    public SipAddress getSipAddress() {
        return sipAddress;
    }

    public String getUriValue() {
        return uri;
    }

    public String getNumberValue() {
        return number;
    }

    public String getSecurityPinValue() {
        return securityPin;
    }
}
