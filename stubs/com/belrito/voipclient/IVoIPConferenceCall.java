// Stand-in for com.belrito.voipclient.IVoIPConferenceCall of the SIP phone stack (a device; no
// registry serves it).
package com.belrito.voipclient;

/**
 * A call that other calls or addresses join.
 */
public interface IVoIPConferenceCall extends IVoIPCall {

    void addParticipantToConferenceWithCalls(IVoIPCall[] calls);

    void addParticipantToConferenceWithUris(IUri[] uris);
}
