/*
 * Base for typed push events. Each subclass passes one of the public type strings to the
 * constructor and fills its fields from a string map through getStringParam.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import java.util.HashMap;

public abstract class PushEvent {

    public static String newCallType = "NewCall";
    public static String mwiType = "MWI";
    public static String ringSplashType = "RngSplsh";
    public static String callUpdateType = "CallUpd";
    public static String deregType = "Dereg";
    public static String newTextType = "NewText";
    public static String msgReadType = "MsgRead";
    public static String vCardType = "vCard";
    public static String contactStoreType = "ContactStore";
    public static String selfPresenceType = "SelfPresence";
    public static String mucInviteType = "MucInvite";
    public static String gcJoinType = "GcJoin";
    public static String uccType = "UCC";

    private String type;


    public PushEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns defValue when the key is absent or maps to null or an empty string, e.g. {"user":
     * ""} with default "x" gives "x". A whitespace-only value is returned as it is. items must not
     * be null, or get throws.
     */
    public String getStringParam(HashMap<String, String> items, String key, String defValue) {
        String value = items.get(key);
        if (TextUtils.isEmpty(value)) value = defValue;
        return value;
    }
}
