// Stand-in for com.belrito.voipclient.IUri of the SIP phone stack (a device; no registry serves it).
package com.belrito.voipclient;

/**
 * A SIP address made by IVoIPClient.createUri; the app only hands it back to the client.
 */
public interface IUri {
}
