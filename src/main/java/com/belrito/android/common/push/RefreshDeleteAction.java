/*
 * Delete callback from refreshPushInternal. Once the old stored registration has been deleted, it
 * registers the new push id captured when the refresh ran.
 */
package com.belrito.android.common.push;

import com.belrito.android.logging.Logger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RefreshDeleteAction extends Lambda implements Function0 {
    /**
     * Built before the delete, so a user change during the delete is not picked up here.
     */
    private final String pushId;

    public final void runRegisterNewId() {
        Logger.d("CallPushRegistration", "Request: deletePushNotificationRegistration from refresh");
        CallPushRegistration.registerPushId(this.pushId);
    }

    @Override
    public Object invoke() {
        this.runRegisterNewId();
        return Unit.INSTANCE;
    }

    RefreshDeleteAction(String pushId) {
        super(0);
        this.pushId = pushId;
    }
}
