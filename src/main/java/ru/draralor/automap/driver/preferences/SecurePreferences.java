/*
 * An encrypted wrapper around a private SharedPreferences file. put encrypts a value and writes it
 * under the name toKey gives, getString reads and decrypts it, and removeValue and clear delete
 * entries. A stored value is the Base64 of the 16-byte IV followed by the ciphertext. A crypto
 * failure while writing surfaces as IllegalStateException, while a failure when reading returns
 * null.
 */
package ru.draralor.automap.driver.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared preferences whose values are kept encrypted with AES (CBC, a fresh IV per value) under a
 * key derived from secureKey by SHA-256. With encryptKeys the names are stored as an HMAC of the
 * name under the same key, so the file shows neither names nor values.
 */
public class SecurePreferences {

    /**
     * PKCS5 padding rounds up to 16-byte blocks, so a 5-byte value gives 16 bytes of ciphertext,
     * or 32 stored bytes with the IV.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_ALGORITHM = "AES";
    private static final String KEY_HASH = "HmacSHA256";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SharedPreferences preferences;
    private final SecretKeySpec keySpec;
    private final boolean encryptKeys;
    /**
     * One SecureRandom is shared by every encrypt call to draw the IVs.
     */
    private final SecureRandom random = new SecureRandom();

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            // The same secureKey always gives the same 32-byte digest, so values written in an
            // earlier run stay readable.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(UTF8));
            this.keySpec = new SecretKeySpec(key, KEY_ALGORITHM);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, String value) {
        if (value == null) {
            removeValue(key);
        } else {
            // apply updates the in-memory preferences at once and writes to disk later, so a
            // getString right after sees the new value.
            preferences.edit().putString(toKey(key), encrypt(value)).apply();
        }
    }

    /**
     * The stored value, or null when the key is absent or its value cannot be decrypted with this
     * key.
     */
    public String getString(String key) {
        String stored = preferences.getString(toKey(key), null);
        if (stored == null) {
            return null;
        }
        return decrypt(stored);
    }

    public void removeValue(String key) {
        preferences.edit().remove(toKey(key)).apply();
    }

    public void clear() {
        // Removes every entry in the file, including entries that were not written through this
        // class.
        preferences.edit().clear().apply();
    }

    private String toKey(String key) {
        if (!encryptKeys) {
            return key;
        }
        try {
            Mac mac = Mac.getInstance(KEY_HASH);
            // The HMAC key is the AES key's bytes, so stored names depend on secureKey; with a
            // different secureKey, old entries are simply not found.
            mac.init(new SecretKeySpec(keySpec.getEncoded(), KEY_HASH));
            // HMAC is deterministic, so a given name always maps to the same stored name, which
            // lets getString and removeValue find what put wrote. NO_WRAP keeps the result free of
            // line breaks.
            return Base64.encodeToString(mac.doFinal(key.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV for each write makes equal values produce different stored strings.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
            // The IV goes first and the ciphertext follows; decrypt splits the data at IV_LENGTH.
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            // Data of 16 bytes or fewer can't hold an IV plus a cipher block; even an empty value
            // encrypts to 16 + 16 = 32 bytes.
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, UTF8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }
}
