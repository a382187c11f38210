/*
 * Lets the web layer check for strong biometrics and store, read or remove a password for each
 * account. setPassword and getPassword first work out preference keys from the optional account,
 * then show a BiometricPrompt on the UI thread. Only after a success callback do they encrypt or
 * decrypt with one AES-GCM Keystore key. Every account shares that single key alias and one
 * private SharedPreferences file, told apart only by key suffixes. Each outcome, including errors
 * and cancellation, is resolved with an "ok" flag; none of these methods rejects the call.
 */
package com.dalnonor.peptidetracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Biometric (fingerprint / face) gate in front of an Android Keystore AES key.
 *
 * The app password is encrypted into SharedPreferences using a key that lives
 * in the AndroidKeyStore; encryption and decryption only run after a
 * BiometricPrompt success callback. JS never sees the key.
 *
 * `account` namespaces the stored secrets; "app-password" is the default.
 */
@CapacitorPlugin(name = "BiometricAuth")
public class BiometricAuthPlugin extends Plugin {

  private static final String KEYSTORE = "AndroidKeyStore";
  /**
   * One alias for every account, so accounts differ only in their preference keys, not in their
   * key material.
   */
  private static final String KEY_ALIAS = "peptidetracker_biometric_key";
  private static final String PREFS = "peptidetracker_biometric";
  // Prefs keys used for the default account.
  private static final String LEGACY_KEY_CIPHERTEXT = "password_ct";
  private static final String LEGACY_KEY_IV = "password_iv";
  private static final String DEFAULT_ACCOUNT = "app-password";

  /**
   * Decryption expects a tag of this many bits; the value written at encryption must be the same
   * or doFinal fails.
   */
  private static final int GCM_TAG_LENGTH = 128;

  @PluginMethod
  public void available(PluginCall call) {
    BiometricManager mgr = BiometricManager.from(getContext());
    // Only BIOMETRIC_STRONG counts, matching the authenticators runPrompt allows; any other
    // status, such as no enrolled biometrics, gives available=false and puts the raw code in the
    // error.
    int canAuth =
        mgr.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG);
    boolean available = canAuth == BiometricManager.BIOMETRIC_SUCCESS;
    JSObject ret = new JSObject();
    ret.put("available", available);
    ret.put("biometryType", available ? "biometric" : "none");
    if (!available) ret.put("error", "Biometrics not available (code " + canAuth + ")");
    call.resolve(ret);
  }

  @PluginMethod
  public void hasPassword(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("ok", true);
    // Only the ciphertext entry is checked, not the IV, so this reports enrollment without proving
    // that decryption would work.
    ret.put("enabled", prefs().getString(ctKey(call), null) != null);
    call.resolve(ret);
  }

  @PluginMethod
  public void setPassword(PluginCall call) {
    String password = call.getString("password");
    // An empty password is refused as well as a missing one, so an empty string is never
    // encrypted.
    if (password == null || password.isEmpty()) {
      call.resolve(fail("Missing password"));
      return;
    }
    String reason = call.getString("reason", "Enable Face ID / Fingerprint for Peptide Tracker");
    // Keys are worked out before the prompt so the callback can use them as effectively final
    // locals when it runs later.
    String ctKey = ctKey(call);
    String ivKey = ivKey(call);
    runPrompt(
        reason,
        new PromptResult() {
          @Override
          public void onSuccess() {
            // Overwrites any earlier ciphertext and IV for this account.
            boolean stored = encryptAndStore(password, ctKey, ivKey);
            JSObject ret = new JSObject();
            ret.put("ok", stored);
            if (!stored) ret.put("error", "Keystore write failed");
            call.resolve(ret);
          }

          @Override
          public void onCancel() {
            call.resolve(cancelled());
          }

          @Override
          public void onError(String message) {
            call.resolve(fail(message));
          }
        });
  }

  @PluginMethod
  public void getPassword(PluginCall call) {
    String ctKey = ctKey(call);
    String ivKey = ivKey(call);
    // Fails early so no prompt is shown when there is nothing to decrypt.
    if (prefs().getString(ctKey, null) == null) {
      call.resolve(fail("Not enrolled"));
      return;
    }
    String reason = call.getString("reason", "Unlock Peptide Tracker");
    runPrompt(
        reason,
        new PromptResult() {
          @Override
          public void onSuccess() {
            // Null covers every decrypt failure: a missing IV, bad Base64, a tag mismatch or a
            // different key.
            String password = decrypt(ctKey, ivKey);
            JSObject ret = new JSObject();
            if (password != null) {
              ret.put("ok", true);
              ret.put("password", password);
            } else {
              ret.put("ok", false);
              ret.put("error", "Decrypt failed");
            }
            call.resolve(ret);
          }

          @Override
          public void onCancel() {
            call.resolve(cancelled());
          }

          @Override
          public void onError(String message) {
            call.resolve(fail(message));
          }
        });
  }

  @PluginMethod
  public void deletePassword(PluginCall call) {
    // Removing absent keys changes nothing, so this resolves ok=true even when nothing was
    // enrolled.
    prefs().edit().remove(ctKey(call)).remove(ivKey(call)).apply();
    JSObject ret = new JSObject();
    ret.put("ok", true);
    call.resolve(ret);
  }

  /**
   * Each prompt ends in onSuccess or one of the two error paths; failed attempts that are not
   * final never reach this interface.
   */
  private interface PromptResult {
    void onSuccess();

    void onCancel();

    void onError(String message);
  }

  private void runPrompt(String reason, PromptResult result) {
    FragmentActivity activity = getActivity();
    activity.runOnUiThread(
        () -> {
          BiometricPrompt prompt =
              new BiometricPrompt(
                  activity,
                  ContextCompat.getMainExecutor(getContext()),
                  new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult r) {
                      result.onSuccess();
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence errString) {
                      // User dismissal, the Cancel button and a system cancel all count as a
                      // cancellation; other codes, such as lockout, pass the system message
                      // through as an error.
                      if (code == BiometricPrompt.ERROR_USER_CANCELED
                          || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                          || code == BiometricPrompt.ERROR_CANCELED) {
                        result.onCancel();
                      } else {
                        result.onError(errString.toString());
                      }
                    }
                  });

          BiometricPrompt.PromptInfo info =
              new BiometricPrompt.PromptInfo.Builder()
                  .setTitle("Peptide Tracker")
                  .setSubtitle(reason)
                  .setNegativeButtonText("Cancel")
                  .setAllowedAuthenticators(
                      BiometricManager.Authenticators.BIOMETRIC_STRONG)
                  .build();

          prompt.authenticate(info);
        });
  }

  private String account(PluginCall call) {
    String a = call.getString("account", DEFAULT_ACCOUNT);
    // An explicit empty string also falls back, so account "" uses the same entries as
    // "app-password".
    return (a == null || a.isEmpty()) ? DEFAULT_ACCOUNT : a;
  }

  // Default account uses the plain prefs keys; other accounts get namespaced keys.
  private String ctKey(PluginCall call) {
    String a = account(call);
    // For example, account "work" maps to "password_ct::work", while the default keeps plain
    // "password_ct".
    return DEFAULT_ACCOUNT.equals(a) ? LEGACY_KEY_CIPHERTEXT : LEGACY_KEY_CIPHERTEXT + "::" + a;
  }

  private String ivKey(PluginCall call) {
    String a = account(call);
    return DEFAULT_ACCOUNT.equals(a) ? LEGACY_KEY_IV : LEGACY_KEY_IV + "::" + a;
  }

  private boolean encryptAndStore(String password, String ctKey, String ivKey) {
    try {
      SecretKey key = getOrCreateKey();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is supplied, so the cipher picks a fresh one; reading it back below and storing it
      // is the only way decryption can rebuild it.
      cipher.init(Cipher.ENCRYPT_MODE, key);
      byte[] iv = cipher.getIV();
      // The GCM tag is appended to the ciphertext here and checked by decrypt.
      byte[] ct = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
      // apply writes asynchronously, so a true result means encryption succeeded, not that the
      // data is on disk.
      prefs()
          .edit()
          .putString(ctKey, Base64.encodeToString(ct, Base64.NO_WRAP))
          .putString(ivKey, Base64.encodeToString(iv, Base64.NO_WRAP))
          .apply();
      return true;
    } catch (Exception e) {
      // Any exception from key access, cipher setup or encryption becomes "Keystore write failed".
      return false;
    }
  }

  private String decrypt(String ctKey, String ivKey) {
    try {
      String ctStr = prefs().getString(ctKey, null);
      String ivStr = prefs().getString(ivKey, null);
      if (ctStr == null || ivStr == null) return null;

      byte[] ct = Base64.decode(ctStr, Base64.NO_WRAP);
      byte[] iv = Base64.decode(ivStr, Base64.NO_WRAP);

      SecretKey key = getOrCreateKey();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // A wrong key or altered ciphertext makes doFinal throw, which the catch below turns into
      // null.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
      byte[] pt = cipher.doFinal(ct);
      return new String(pt, StandardCharsets.UTF_8);
    } catch (Exception e) {
      return null;
    }
  }

  private SecretKey getOrCreateKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
    // The AndroidKeyStore must be loaded before it can be queried.
    keyStore.load(null);
    if (keyStore.containsAlias(KEY_ALIAS)) {
      // The existing key is reused; making a new one under the same alias would leave every stored
      // ciphertext unreadable.
      return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    }

    KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
    // Key parameters must match the "AES/GCM/NoPadding" transformation used by both encryption and
    // decryption.
    KeyGenParameterSpec.Builder builder =
            new KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256);
    keyGen.init(builder.build());
    return keyGen.generateKey();
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private JSObject fail(String message) {
    JSObject ret = new JSObject();
    // Failures carry an error message, and cancelled() instead carries cancelled=true, so JS can
    // tell a dismissal from an error.
    ret.put("ok", false);
    ret.put("error", message);
    return ret;
  }

  private JSObject cancelled() {
    JSObject ret = new JSObject();
    ret.put("ok", false);
    ret.put("cancelled", true);
    return ret;
  }
}
