// Stand-in for com.belrito.voipclient.IExternalStorage of the SIP phone stack (a device; no
// registry serves it).
package com.belrito.voipclient;

/**
 * Key/value storage the app gives the client, so the client keeps its state across restarts.
 */
public interface IExternalStorage {

    String getValue(String key);

    void setValue(String key, String value);
}
