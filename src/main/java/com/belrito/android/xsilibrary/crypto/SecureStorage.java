/*
 * Encrypts strings and serializable objects using a per-alias RSA key pair kept in the Android key
 * store and an AES key derived from it. For each alias a random secret and an IV are created on
 * first use, RSA-encrypted and stored in app-private files, and later calls decrypt them back. The
 * AES key comes from PBKDF2 over that secret, salted with a password built from build properties,
 * ANDROID_ID, the alias and Build.USER, so ciphertext is bound to the device. encryptRsa,
 * decryptRsa and encryptAes log failures and return an empty string, while the object methods,
 * decryptWithRecovery and decryptAes throw. Static single-entry caches keep the last derived key,
 * IV and RSA decrypt cipher.
 */
package com.belrito.android.xsilibrary.crypto;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.logging.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class SecureStorage {
    /**
     * Returned by getDeviceSerial when reading the serial throws; being public and non-final,
     * callers can replace it before decryptWithRecovery runs.
     */
    public static String fallbackSerial = "unknown";
    /**
     * Single-entry cache for deriveSecretKey: alias and password of the last derived key plus the
     * key itself; cachedSecret holds the password, not the random secret. Only touched inside
     * synchronized static methods.
     */
    private static String cachedAlias;
    private static String cachedSecret;
    private static SecretKeySpec cachedKeySpec;
    /**
     * Single-entry cache for getOrCreateIv, keyed by alias only and set only after an IV was read
     * or stored successfully.
     */
    private static String cachedIvAlias;
    private static IvParameterSpec cachedIvSpec;
    /**
     * Last RSA decrypt cipher and its alias; a call for a different alias replaces both.
     */
    private static String cachedRsaAlias;
    private static Cipher cachedRsaCipher;
    /**
     * Joins a fresh IV to its ciphertext; ] is outside the URL-safe Base64 alphabet and its
     * padding, so well-formed text splits into exactly two parts.
     */
    private static String ivSeparator = "]";

    public static String encryptRsa(Context context, String alias, String data) {
        // An empty return means failure, since even empty input encrypts to a 344-character Base64
        // string.
        String encrypted = "";
        try {
            encrypted = encryptRsaBlock(context, alias, data);
        } catch (Exception ex) {
            Logger.error("CryptoError", "", ex);
        }
        return encrypted;
    }

    public static String decryptRsa(String alias, String data) {
        // Returns an empty string on any failure, the same result as decrypting an encrypted empty
        // string.
        String decrypted = "";
        try {
            decrypted = decryptRsaString(alias, data);
        } catch (Exception ex) {
            Logger.error("CryptoError", "", ex);
        }
        return decrypted;
    }

    public static String encryptAes(Context context, String alias, String data) {
        // Empty result means failure; otherwise the output is bare ciphertext or IV]ciphertext,
        // depending on whether the stored IV could be loaded.
        String encrypted = "";
        try {
            encrypted = encryptAesWithIv(context,alias,data);
        } catch (Exception ex) {
            Logger.error("CryptoError", "", ex);
        }
        return encrypted;
    }

    public static String decryptWithRecovery(Context context, String alias, String data) throws Exception {
        String decrypted;
        // First attempt uses the key built from the device fingerprint; a BadPaddingException
        // means key or IV did not match, so the retry swaps that prefix for the device serial.
        try {
            decrypted = decryptAesWithIv(context,alias,data,null);
        } catch (Exception ex) {
            Logger.error("CryptoError", "", ex);
            // Only this first attempt, made with a null password, can surface a raw
            // BadPaddingException; the retry passes the serial as password, so its own bad padding
            // arrives as a plain Exception and propagates.
            if (ex instanceof BadPaddingException) {
                decrypted = decryptAesWithIv(context,alias,data, getDeviceSerial());
                encryptAes(context, alias, decrypted);
                return decrypted;
            } else {
                // Other failures are wrapped, so callers see a generic Exception whose cause is
                // the original.
                throw new Exception(ex);
            }
        }
        return decrypted;
    }

    public static void writeEncryptedObject(Context context, String alias, Serializable data, OutputStream output) {
        alias = sanitizeAlias(alias);
        try {
            // Built the same way as in encryptAesWithIv, so readEncryptedObject with an empty pwd
            // derives the same key for this alias on this device.
            String pwd = deviceFingerprint() + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + alias + Build.USER;
            SecretKeySpec key = deriveSecretKey(context, alias, pwd);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, getOrCreateIv(context,alias,cipher));
            // The object is encrypted twice with one cipher: SealedObject runs doFinal on its
            // serialized form, and the stream then encrypts the serialized SealedObject again.
            // readEncryptedObject removes the outer layer with a CipherInputStream and the inner
            // one with getObject.
            SealedObject sealdObject = new SealedObject(data, cipher);
            CipherOutputStream cipherOutput = new CipherOutputStream(output, cipher);
            ObjectOutputStream objectOutput = new ObjectOutputStream(cipherOutput);
            objectOutput.writeObject(sealdObject);
            // Closing the object stream flushes the final padded block; the output stream is
            // closed with it. Failures are logged and rethrown unchecked to the caller.
            objectOutput.close();
        } catch (Exception ex) {
            Logger.error("CryptoError", "", ex);
            throw new RuntimeException(ex);
        }
    }

    public static Object readEncryptedObject(Context context, String alias, InputStream input, String pwd) throws Exception {
        Object object;
        alias = sanitizeAlias(alias);
        try {
            // A non-empty pwd replaces only the fingerprint prefix; ANDROID_ID, alias and
            // Build.USER are still appended.
            pwd = (TextUtils.isEmpty(pwd) ? deviceFingerprint() : pwd) + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + alias + Build.USER;
            SecretKeySpec key = deriveSecretKey(context, alias, pwd);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Needs the IV used when writing; getOrCreateIv returns the same per-alias IV as long
            // as its file stays readable.
            cipher.init(Cipher.DECRYPT_MODE, key, getOrCreateIv(context,alias, cipher));
            CipherInputStream cipherInput = new CipherInputStream(input, cipher);
            ObjectInputStream objectInput = new ObjectInputStream(cipherInput);
            SealedObject sealdObject = (SealedObject) objectInput.readObject();
            objectInput.close();
            cipherInput.close();
            object = sealdObject.getObject(cipher);
        } catch (Exception ex) {
            Logger.error("CryptoError", "", ex);
            // Unlike writeEncryptedObject, the original exception is rethrown unwrapped.
            throw ex;
        }
        return object;
    }

    /**
     * Returns the RSA public key already stored in the Android key store for the alias,
     * generating a new key pair if none exists.
     */
    public static PublicKey getPublicKey2(Context context, String alias) throws Exception {
        alias = sanitizeAlias(alias);
        // Same prefix and sanitizing as encryptRsaBlock, so this is the key that encryptRsa
        // encrypts with for the alias.
        String alias_postfix = "rsa_key_";
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry keyEntry = keyStore.getEntry(alias_postfix + alias,null);
        PublicKey publicKey = keyEntry != null ? ((KeyStore.PrivateKeyEntry) keyEntry).getCertificate().getPublicKey() : null;
        if (publicKey == null) {
            KeyPair keyPair = generateKeyPair(context, alias_postfix + alias);
            publicKey = keyPair.getPublic();
        }
        return publicKey;
    }

    public static String decryptAes(String key, String iv, String data) throws Exception {
        byte[] decryptedKey;
        // The AES key arrives RSA-encrypted and Base64url-encoded and is unwrapped with the pair
        // stored for the fixed alias initial, which must already exist because getRsaDecryptCipher
        // never creates keys; the result must be 16, 24 or 32 bytes to form an AES key.
        decryptedKey = decryptRsaBytes("initial",key);
        SecretKeySpec skeySpec = new SecretKeySpec(decryptedKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Create IvParameterSpec from IV bytes
        AlgorithmParameterSpec IvParameters = new IvParameterSpec(decodeBase64(iv));
        // Null data becomes empty input instead of a NullPointerException from decoding.
        byte[] encrypted = (data != null ? decodeBase64(data) : new byte[0]);

        cipher.init(Cipher.DECRYPT_MODE, skeySpec, IvParameters);
        byte[] decrypted = cipher.doFinal(encrypted);

        return new String(decrypted, StandardCharsets.UTF_8);
    }

    public static String encodeBase64(byte[] data) throws UnsupportedEncodingException {
        // URL_SAFE swaps + and / for - and _, NO_WRAP omits line breaks, and = padding is kept;
        // for example 16 bytes encode to 24 characters ending in ==.
        return new String(Base64.encode(data, Base64.NO_WRAP | Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    public static byte[] decodeBase64(String data) {
        // Expects the URL-safe alphabet produced by encodeBase64; Android's decoder throws
        // IllegalArgumentException on bad padding, which JwtToken catches.
        return Base64.decode(data, Base64.URL_SAFE);
    }

    private static String encryptRsaBlock(Context context, String alias, String data) throws Exception {
        alias = sanitizeAlias(alias);
        String alias_postfix = "rsa_key_";
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Entries are named rsa_key_ plus the sanitized alias; a missing entry is generated on
        // first use, which is how each alias gets its key pair.
        KeyStore.Entry keyEntry = keyStore.getEntry(alias_postfix + alias,null);
        PublicKey publicKey = keyEntry != null ? ((KeyStore.PrivateKeyEntry) keyEntry).getCertificate().getPublicKey() : null;
        if (publicKey == null) {
            // Generate the RSA key pair
            KeyPair keyPair = generateKeyPair(context, alias_postfix + alias);
            publicKey = keyPair.getPublic();
        }

        // Encrypt the text
        if (data == null) {
            data = "";
        }
        // PKCS#1 v1.5 padding on a 2048-bit key takes at most 245 input bytes (256 minus 11) and
        // yields 256 bytes, or 344 Base64 characters; longer UTF-8 input makes doFinal throw.
        byte[] input = data.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypted = cipher.doFinal(input);
        return encodeBase64(encrypted);
    }

    private static String decryptRsaString(String alias, String data) throws Exception {
        byte[] decrypted = decryptRsaBytes(alias, data);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static byte[] decryptRsaBytes(String alias, String data) throws Exception {
        alias = sanitizeAlias(alias);
        // Decrypt the text
        byte[] encrypted = (data != null ? decodeBase64(data) : new byte[0]);
        Cipher output = getRsaDecryptCipher(alias);
        // The cached cipher is shared by all callers, so doFinal runs under its lock; doFinal also
        // resets it for the next use.
        synchronized (output) {
            return output.doFinal(encrypted);
        }
    }

    private static Cipher getRsaDecryptCipher(String keyAlias) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException {
        // Hits only when the same sanitized alias is asked for again; alternating aliases rebuilds
        // the cipher each time.
        if (keyAlias.equals(cachedRsaAlias) && cachedRsaCipher != null) {
            return cachedRsaCipher;
        } else {
            String alias_postfix = "rsa_key_";
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.Entry keyEntry = keyStore.getEntry(alias_postfix + keyAlias,null);
            // Unlike the encryption path this never generates a key pair, so the alias must
            // already have one stored.
            PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey();
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);
            cachedRsaAlias = keyAlias;
            cachedRsaCipher = rsaCipher;
            return rsaCipher;
        }
    }

    private static KeyPair generateKeyPair(Context context, String keyAlias) throws Exception {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 100);
        // The alias goes unescaped into the subject's CN, which is why callers strip
        // distinguished-name special characters first.
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyAlias)
                .setKeySize(2048)
                .setSubject(new X500Principal(String.format("CN=%s, OU=%s", keyAlias, context.getPackageName())))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        // Generating through the AndroidKeyStore provider stores the pair under keyAlias, so later
        // getEntry calls find it.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        keyGen.initialize(spec);
        return keyGen.generateKeyPair();
    }

    private static String encryptAesWithIv(Context context, String alias, String data) throws Exception {
        // Encrypt the text
        alias = sanitizeAlias(alias);
        // Any change in the fingerprint, ANDROID_ID, alias or Build.USER yields a different key,
        // and older data no longer decrypts.
        String pwd = deviceFingerprint() + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + alias + Build.USER;
        SecretKeySpec keySpec = deriveSecretKey(context, alias, pwd);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        boolean createIv = false;
        // Null means the per-alias IV file could not be read or written; a fresh random IV is then
        // carried with the output instead.
        IvParameterSpec ivSpec = getOrCreateIv(context,alias,cipher);
        byte[] ivBytes = null;
        if (ivSpec == null) {
            createIv = true;
            ivBytes = new byte[cipher.getBlockSize()];
            new SecureRandom().nextBytes(ivBytes);
            ivSpec = new IvParameterSpec(ivBytes);
        }
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        if (data == null) {
            data = "";
        }
        byte[] input = data.getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = cipher.doFinal(input);
        if (createIv) {
            // Example: a 16-byte IV encodes to 24 characters and hello (5 bytes, padded to one
            // 16-byte block) to 24 more, giving 24 characters, ], then 24 characters.
            return String.format("%s%s%s", encodeBase64(ivBytes), ivSeparator, encodeBase64(encrypted));
        } else {
            return encodeBase64(encrypted);
        }
    }

    private static String decryptAesWithIv(Context context, String alias, String data, String pwd) throws Exception {
        // Decrypt the text
        alias = sanitizeAlias(alias);
        // A null or empty pwd uses the device fingerprint, matching encryptAesWithIv;
        // decryptWithRecovery passes the device serial instead.
        String keyPwd = (TextUtils.isEmpty(pwd) ? deviceFingerprint() : pwd) + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + alias + Build.USER;
        SecretKeySpec keySpec = deriveSecretKey(context, alias, keyPwd);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivSpec = getOrCreateIv(context,alias,cipher);
        // The format chosen follows whether the IV file is loadable now, not the shape of data, so
        // text must be decrypted under the same IV availability it was encrypted with.
        if (ivSpec == null) {
            // split takes a regex, and a lone ] is matched literally.
            String[] splits = data.split(ivSeparator);
            if (splits.length != 2) {
                throw new IllegalArgumentException("Invalid encypted text format");
            } else {
                byte[] ivBytes = decodeBase64(splits[0]);
                data = splits[1];
                ivSpec = new IvParameterSpec(ivBytes);
            }
        }
        byte[] input = (data != null ? decodeBase64(data) : new byte[0]);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        try {
            byte[] decrypted = cipher.doFinal(input);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // With an explicit pwd, bad padding becomes a plain Exception; without one the
            // original BadPaddingException escapes so decryptWithRecovery can retry with the
            // serial.
            if (ex instanceof BadPaddingException && !TextUtils.isEmpty(pwd)) {
                throw new Exception("Invalid key do Logout");
            } else {
                throw ex;
            }
        }
    }

    private synchronized static SecretKeySpec deriveSecretKey(Context context, String alias, String pwd) throws Exception {
        // Only one alias and password pair is cached; any other pair redoes the file read and 1000
        // PBKDF2 rounds. Callers pass sanitized aliases, matching the one stored below.
        if (alias.equals(cachedAlias) && pwd.equals(cachedSecret) && cachedKeySpec != null) {
            return cachedKeySpec;
        } else {
            alias = sanitizeAlias(alias);
            String secret = "";
            FileOutputStream fos = null;
            FileInputStream fis = null;
            try {
                // try to get secure random (aes)
                StringBuilder sb = new StringBuilder();
                try {
                    fis = context.openFileInput(alias + "secure_random_key");
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = fis.read(buffer)) != -1) {
                        // Decoding each chunk on its own works because the file holds ASCII
                        // Base64, so no character spans a 1024-byte boundary.
                        sb.append(new String(buffer, 0, len, StandardCharsets.UTF_8));
                        buffer = new byte[1024];
                    }
                    fis.close();
                } catch (FileNotFoundException ex) {

                } catch (IOException iOException) {

                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (Exception e) {
                    }
                }
                String enc_secret = sb.toString();
                // Missing or empty file: the 32 random bytes decoded as UTF-8 re-encode to at most
                // 96 bytes, within the 245-byte RSA limit.
                if (TextUtils.isEmpty(enc_secret)) {
                    // generate secure random
                    final SecureRandom r = new SecureRandom();
                    byte[] keyBytes = new byte[32];
                    r.nextBytes(keyBytes);
                    secret = new String(keyBytes, StandardCharsets.UTF_8);
                    // write encrypted secure random to file
                    enc_secret = encryptRsaBlock(context, alias, secret);
                    // Written only after RSA encryption succeeds, so an earlier failure leaves no
                    // file and the next call generates again.
                    fos = context.openFileOutput(alias + "secure_random_key", Context.MODE_PRIVATE);
                    fos.write(enc_secret.getBytes(StandardCharsets.UTF_8));
                } else {
                    secret = decryptRsaString(alias, enc_secret);
                }
            } catch (Exception ex) {
                Logger.error("CryptoError", "", ex);
                // Any failure makes the password itself the PBKDF2 input, so a key is still
                // produced without the stored secret and is cached like any other.
                secret = pwd;
            } finally {

                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                }
            }

            // Derive the AES key; the password doubles as the PBKDF2 salt
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // 256 bits gives a 32-byte key, so the cipher runs AES-256; the password doubles as
            // salt.
            KeySpec spec = new PBEKeySpec(secret.toCharArray(), pwd.getBytes(StandardCharsets.UTF_8), 1000, 256);
            SecretKey key = factory.generateSecret(spec);
            cachedAlias = alias;
            cachedSecret = pwd;
            cachedKeySpec = new SecretKeySpec(key.getEncoded(), "AES");
            return cachedKeySpec;
        }
    }

    /**
     * Keyed by alias only; the cipher supplies just the block size, 16 bytes for AES.
     */
    private synchronized static IvParameterSpec getOrCreateIv(Context context, String alias, Cipher cipher) {
        if (alias.equals(cachedIvAlias) && cachedIvSpec != null) {
            return cachedIvSpec;
        } else {
            boolean gotIv = false;
            alias = sanitizeAlias(alias);
            byte[] ivBytes = new byte[cipher.getBlockSize()];
            final SecureRandom r = new SecureRandom();
            // These bytes are later replaced by fresh random bytes or by the decoded stored IV.
            r.nextBytes(ivBytes);
            FileOutputStream fos = null;
            try {
                FileInputStream fis = null;
                // try to get iv from file
                StringBuilder sb = new StringBuilder();
                try {
                    // The file holds the IV as Base64, RSA-encrypted and Base64-encoded again.
                    fis = context.openFileInput(alias + "secure_aes_iv");
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = fis.read(buffer)) != -1) {
                        sb.append(new String(buffer, 0, len, StandardCharsets.UTF_8));
                        buffer = new byte[1024];
                    }
                } catch (FileNotFoundException ex) {

                } catch (IOException iOException) {

                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (Exception e) {
                    }
                }

                String enc_iv = sb.toString();
                if (TextUtils.isEmpty(enc_iv)) {
                    // write encrypted iv to file
                    r.nextBytes(ivBytes);
                    // 16 IV bytes become 24 characters before RSA, well under the 245-byte limit.
                    enc_iv = encryptRsaBlock(context, alias, encodeBase64(ivBytes));
                    fos = context.openFileOutput(alias + "secure_aes_iv", Context.MODE_PRIVATE);
                    fos.write(enc_iv.getBytes(StandardCharsets.UTF_8));
                } else {
                    String b64_iv = decryptRsaString(alias, enc_iv);
                    ivBytes = decodeBase64(b64_iv);
                }
                // Reached only if nothing above threw; any read, RSA or write error leaves gotIv
                // false.
                gotIv = true;
            } catch (Exception ex) {
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                }
            }
            // On failure nothing is cached, so the next call retries the files, and null tells
            // callers to carry the IV with the data.
            if (gotIv) {
                cachedIvAlias = alias;
                cachedIvSpec = new IvParameterSpec(ivBytes);
                return cachedIvSpec;
            }
            return null;
        }
    }

    private static String sanitizeAlias(String alias) {
        // Strips characters that are special in a distinguished-name string, since the alias ends
        // up in a certificate subject, key store alias and file names. Example: a+b#c becomes abc,
        // so aliases differing only in these characters share keys and files.
        return alias.replace("+", "")
                .replace("#", "")
                .replace(",", "")
                .replace("\"", "")
                .replace("\\", "")
                .replace(">", "")
                .replace("<", "")
                .replace(";", "");
    }

    private static String deviceFingerprint() {
        // Each field adds one digit, its length mod 10, except Build.TYPE, which is appended
        // whole; a BOARD of 12 characters adds 2. A system update that shifts any of these lengths
        // changes the derived key.
        return "" + (Build.BOARD.length() % 10)
                + (Build.BRAND.length() % 10)
                + (Build.DEVICE.length() % 10)
                + (Build.DISPLAY.length() % 10)
                + (Build.HOST.length() % 10)
                + (Build.ID.length() % 10)
                + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10)
                + (Build.PRODUCT.length() % 10)
                + (Build.TAGS.length() % 10)
                + (Build.TYPE)
                + (Build.USER.length() % 10);
    }

    public static String getDeviceSerial() {
        try {
            // From Android O, Build.getSerial throws SecurityException when the app lacks access;
            // that and any other failure return fallbackSerial.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return android.os.Build.getSerial();
            } else {
                return android.os.Build.SERIAL;
            }
        } catch (Exception ex) {
            Logger.error("CryptoError", "", ex);
            return fallbackSerial;
        }
    }

}
