/*
 * Checks SecureStorage's AES round trip for a user, and that JwtToken reads the exp claim from a
 * token whose payload SecureStorage encodes.
 */
package com.belrito.android.xsilibrary.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.belrito.android.xsilibrary.auth.JwtToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {

    @Test
    public void aesRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same user name is passed to encrypt and to decrypt; the non-ASCII character checks
        // that the text survives the round trip.
        String encrypted = SecureStorage.encryptAes(context, "alice", "s3cret pässword");
        assertFalse(encrypted.isEmpty());
        // The ciphertext must not contain the plaintext.
        assertFalse(encrypted.contains("s3cret"));
        assertEquals("s3cret pässword", SecureStorage.decryptWithRecovery(context, "alice", encrypted));
    }

    @Test
    public void jwtExpiryIsRead() throws Exception {
        // The token is built as three dot-separated parts with the encoded JSON payload in the
        // middle; the expiry comes from its exp claim.
        String payload = SecureStorage.encodeBase64("{\"sub\":\"alice\",\"exp\":1893456000}"
                .getBytes(StandardCharsets.UTF_8));
        JwtToken token = new JwtToken("e30." + payload + ".sig");
        assertTrue(token.hasExpiry());
        assertEquals(1893456000L, token.getExpiry());
        // A string without the three parts yields no expiry rather than an exception.
        assertFalse(new JwtToken("not-a-token").hasExpiry());
    }
}
