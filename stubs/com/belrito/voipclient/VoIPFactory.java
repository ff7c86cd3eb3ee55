// Stand-in for com.belrito.voipclient.VoIPFactory of the SIP phone stack (a device; no registry
// serves it).
package com.belrito.voipclient;

/**
 * Makes clients.
 */
public final class VoIPFactory {

    private VoIPFactory() {
    }

    /**
     * pushEnabled lets the client take push payloads; without it handlePushNotification refuses
     * them.
     */
    public static IVoIPClient createVoIPClient(BSVoIPConfig config, boolean pushEnabled, IVoIPDelegate delegate,
            IExternalStorage storage) {
        return new VoIPClient(config, pushEnabled, delegate, storage);
    }
}
