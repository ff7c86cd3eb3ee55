// Stand-in for com.belrito.voipclient.IVoIPDelegate of the SIP phone stack (a device; no registry
// serves it).
package com.belrito.voipclient;

import android.os.Looper;

/**
 * The client reports through its delegate; the delegate hands each report to the registered
 * handler on its looper, in order.
 */
public interface IVoIPDelegate extends IVoIPHandler {

    void registerHandler(IVoIPHandler handler);

    final class Factory {

        private Factory() {
        }

        public static IVoIPDelegate createDelegate(Looper looper) {
            return new VoIPDelegate(looper);
        }
    }
}
