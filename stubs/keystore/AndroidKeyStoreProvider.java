/*
 * Stand-in for Android's secure-hardware keystore, which the Robolectric host lacks: a JCA provider
 * named "AndroidKeyStore" that keeps the AES keys it generates in memory, by the alias and key size
 * of their KeyGenParameterSpec. Only what BiometricAuthPlugin calls is there; the encryption itself
 * stays the real Cipher. The host side (tests and StartApp) installs it.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Installs a fresh provider, replacing one that an earlier Robolectric sandbox left behind. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}

    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

    // Not called by the app.
    @Override public Enumeration<String> engineAliases() { return null; }
    @Override public int engineSize() { return 0; }
    @Override public boolean engineIsKeyEntry(String alias) { return false; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    /**
     * Deleting does nothing in this stub, unlike the Android keystore, which removes the alias's
     * key.
     */
    @Override public void engineDeleteEntry(String alias) {}
    @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] c) {}
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
    @Override public void engineStore(OutputStream stream, char[] password) {}
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    // Not called by the app.
    @Override protected void engineInit(SecureRandom random) {}
    @Override protected void engineInit(int keySize, SecureRandom random) {}

    @Override protected SecretKey engineGenerateKey() {
      // Only the alias and key size of the spec are used, and its purposes, modes and
      // user-authentication requirement are ignored. The key therefore works in any Cipher without
      // a prompt, unlike the Android keystore, which enforces them.
      byte[] bytes = new byte[spec.getKeySize() / 8];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }
}
