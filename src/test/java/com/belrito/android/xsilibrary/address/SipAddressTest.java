/*
 * Checks how SipAddress builds, displays and matches URIs for each conference bridge type, using
 * one address per type built by the bridge helper.
 */
package com.belrito.android.xsilibrary.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipAddressTest {

    /**
     * Fills all five bridge fields; the empty strings are for fields a given type does not use.
     */
    private static SipAddress bridge(String type, String number, String user, String conference, String pin) {
        SipAddress address = new SipAddress();
        address.setType(type);
        address.setNumber(number);
        address.setUser(user);
        address.setConferenceId(conference);
        address.setPin(pin);
        return address;
    }

    @Test
    public void urisForEachBridgeType() {
        SipAddress uvs = bridge("UVS", "", "bob@example.org", "77", "1234");
        assertEquals("sip:bob;roomid=77@example.org", uvs.toSipUri());
        assertEquals("bob@example.org;77", uvs.getDisplayUri());
        assertTrue(uvs.matchesUri("sip:bob;roomid=77@example.org"));

        SipAddress meetMe = bridge("Meet-me", "+1 555-0100", "", "12", "9");
        // The Meet-me number loses its spaces and dash, and the conference id and pin become URI
        // parameters.
        assertEquals("sip:+15550100;confid=12;pin=9", meetMe.toSipUri());
        // A URI without the pin does not match.
        assertFalse(meetMe.matchesUri("sip:+15550100;confid=12"));

        SipAddress other = bridge("Other", "555", "", "12", "34");
        // Other gives a dial string, not a sip URI, with a trailing # after the conference id and
        // after the pin.
        assertEquals("555;12#;34#", other.toSipUri());
        other.buildUri();
        // buildUri stores the form without the # marks, which getUri returns.
        assertEquals("555;12;34", other.getUri());
        // The test expects an Other address not to match even its own toSipUri output.
        assertFalse(other.matchesUri(other.toSipUri()));
    }
}
