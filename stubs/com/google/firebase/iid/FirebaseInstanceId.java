// Stand-in for com.google.firebase.iid.FirebaseInstanceId, Google's push token service, which
// reaches Google's servers through Play services (not on this host). It hands out one token made
// for this install and kept in the app's preferences until it is deleted; a new one after that.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences store() {
        return ActivityThread.currentApplication().getSharedPreferences("instance_id", 0);
    }

    public synchronized String getToken() {
        String token = store().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store().edit().putString("token", token).commit();
        }
        return token;
    }

    /**
     * senderId and scope are ignored here, also in deleteToken; Firebase keeps a separate token
     * for each sender and scope.
     */
    public String getToken(String senderId, String scope) throws IOException {
        return getToken();
    }

    public synchronized void deleteToken(String senderId, String scope) throws IOException {
        store().edit().remove("token").commit();
    }
}
