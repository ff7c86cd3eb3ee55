/*
 * Reads the expiry from a JWT by Base64url-decoding its second dot-separated segment as JSON and
 * taking the exp number; a malformed token leaves expiry at -1, which hasExpiry reports as absent.
 */
package com.belrito.android.xsilibrary.auth;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import com.belrito.android.xsilibrary.crypto.SecureStorage;

public class JwtToken {
    private long expiry = -1;
    private String token = "";

    public JwtToken() {
    }

    public JwtToken(String value) {
        try {
            // Set before parsing so the raw string is kept even when parsing fails.
            this.token = value;
            String[] splits = value.split("\\.");
            String data = new String(SecureStorage.decodeBase64(splits[1]), StandardCharsets.UTF_8);
            JSONObject decoded = new JSONObject(data);
            this.expiry = decoded.getLong("exp");
        } catch (JSONException|IllegalArgumentException|NullPointerException|IndexOutOfBoundsException ex) {
            this.expiry = -1;
        }
    }

    public long getExpiry() {
        return this.expiry;
    }

    public String getToken() {
        return this.token;
    }

    public boolean hasExpiry() {
        return this.expiry > -1;
    }
}
