/*
 * Keeps one password encrypted with an AES key held in the Android Keystore under `ALIAS`. The
 * ciphertext and IV are stored as Base64 strings in the private preferences file "haus-secrets".
 * `put` encrypts or clears the password, and `get` decrypts it using the stored IV. Both go
 * through `key`, which creates the key on first use.
 */
package de.evdefen.hausenergie;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Android Keystore-backed local storage for Haus account passwords. */
final class HouseSecrets {
    private static final String ALIAS = "haus_s_transport_v1";
    private final SharedPreferences p;

    HouseSecrets(Context c) {
        p = c.getSharedPreferences("haus-secrets", Context.MODE_PRIVATE);
    }

    /**
     * Creates the key lazily; its GCM and no-padding settings must match the "AES/GCM/NoPadding"
     * transformation used in `put` and `get`.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            gen.generateKey();
        }
        // Keystore entries take no password, hence null.
        return (SecretKey) store.getKey(ALIAS, null);
    }

    void put(String password) throws Exception {
        // A null or empty password deletes both stored values, and afterwards `get` returns "".
        if (password == null || password.isEmpty()) {
            p.edit().remove("credential").remove("iv").commit();
            return;
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher picks a fresh one, which is read back with `getIV` and
        // stored next to the ciphertext.
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = c.doFinal(password.getBytes(StandardCharsets.UTF_8));
        if (!p.edit().putString("credential", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP)).commit()) {
            throw new IOException("Zugang konnte nicht gespeichert werden.");
        }
    }

    String get() throws Exception {
        String encoded = p.getString("credential", "");
        // Returns early without touching the keystore when nothing is stored.
        if (encoded.isEmpty()) return "";
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV has to be the one saved by `put`; if it or the ciphertext does not match the key,
        // GCM authentication makes `doFinal` throw.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
                128, Base64.decode(p.getString("iv", ""), Base64.NO_WRAP)));
        return new String(c.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * Checks only for presence and does not decrypt, so it can be true even when `get` would fail.
     */
    boolean exists() { return !p.getString("credential", "").isEmpty(); }
}
