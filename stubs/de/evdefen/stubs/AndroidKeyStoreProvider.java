/*
 * Stand-in for Android's "AndroidKeyStore" security provider, which the Robolectric host lacks.
 * KeyStore "AndroidKeyStore" keeps aliases to keys in this process's memory; KeyGenerator "AES"
 * takes the KeyGenParameterSpec and stores a random 256-bit AES key under its alias. The host
 * start and the tests register it before the app starts.
 */
package de.evdefen.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps every alias in one static map shared by all provider, store and generator instances, so
 * keys last only as long as this process and install empties them.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for Android's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Registers a fresh provider with an empty key store, as on a newly installed device. */
    public static void install() {
        KEYS.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * Returns the stored SecretKeySpec, whose getEncoded exposes the key bytes, unlike
         * Android, where keystore keys give out no key material.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { KEYS.put(alias, new SecretKeySpec(key, "AES")); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { if (random != null) this.random = random; }
        @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            engineInit(random);
            try {
                // KeyGenParameterSpec is read reflectively: it comes from the sandbox's android.jar.
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("KeyGenParameterSpec expected", e);
            }
        }
        @Override protected SecretKey engineGenerateKey() {
            // Always 32 random bytes: the requested key size and the spec's purposes, modes and
            // paddings are ignored, whereas Android honours them.
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            if (alias != null) KEYS.put(alias, key);
            return key;
        }
    }
}
