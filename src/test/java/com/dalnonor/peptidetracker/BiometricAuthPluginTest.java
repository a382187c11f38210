/*
 * Exercises the BiometricAuth plugin through the real bridge, with a freshly started activity for
 * each test. Calls go through AppHost.call, where a Runnable plays the user's answer to the
 * biometric prompt. Results are checked both in the returned data and in the plugin's shared
 * preferences. The tests cover availability, storing and reading a password behind the prompt,
 * failure paths and separate accounts.
 */
package com.dalnonor.peptidetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricAuthPluginTest {

  /**
   * These act on whatever prompt is current, and AppHost runs them only when a prompt is shown.
   */
  private static final Runnable TOUCH =
      ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully;
  private static final Runnable CANCEL = ShadowBiometricPrompt::cancelCurrentSession;

  private MainActivity activity;

  @Before
  public void start() {
    activity = AppHost.start();
  }

  private JSONObject call(String method, String options, Runnable finger) throws Exception {
    return AppHost.call(activity, method, options, finger);
  }

  private SharedPreferences prefs() {
    // The preference file the plugin writes to, where mode 0 is MODE_PRIVATE.
    return activity.getSharedPreferences("peptidetracker_biometric", 0);
  }

  @Test
  public void availableReportsBiometricsOrTheRawCode() throws Exception {
    JSONObject ret = call("available", "{}", null);
    assertTrue(ret.getBoolean("available"));
    assertEquals("biometric", ret.getString("biometryType"));

    ShadowBiometricManager manager =
        Shadow.extract(activity.getSystemService(BiometricManager.class));
    // With authentication switched off, the plugin must pass the manager's raw status into the
    // error text, which the test expects to be BIOMETRIC_ERROR_NO_HARDWARE.
    manager.setCanAuthenticate(false);
    ret = call("available", "{}", null);
    assertFalse(ret.getBoolean("available"));
    assertEquals("none", ret.getString("biometryType"));
    assertEquals(
        "Biometrics not available (code " + BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE + ")",
        ret.getString("error"));
  }

  @Test
  public void setPasswordEncryptsBehindThePrompt() throws Exception {
    // Empty and absent passwords are both refused before any prompt, so TOUCH never runs and no
    // prompt is left afterwards.
    JSONObject ret = call("setPassword", "{\"password\":\"\"}", TOUCH);
    assertEquals("Missing password", ret.getString("error"));
    assertEquals("Missing password", call("setPassword", "{}", TOUCH).getString("error"));
    assertNull(ShadowBiometricPrompt.getCurrentPrompt());

    assertTrue(call("setPassword", "{\"password\":\"hunter22\"}", TOUCH).getBoolean("ok"));
    byte[] ct = Base64.decode(prefs().getString("password_ct", ""), Base64.NO_WRAP);
    // The stored ciphertext is the 8 bytes of hunter22 plus 16 bytes added by the cipher, and an
    // IV is stored beside it.
    assertEquals(8 + 16, ct.length);
    assertTrue(prefs().contains("password_iv"));

    // Neither a cancelled nor a locked-out prompt may replace the stored value, and the final
    // getPassword shows hunter22 survived both.
    ret = call("setPassword", "{\"password\":\"other\"}", CANCEL);
    assertFalse(ret.getBoolean("ok"));
    assertTrue(ret.getBoolean("cancelled"));
    ret = call("setPassword", "{\"password\":\"other\"}",
        () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts"));
    assertEquals("Too many attempts", ret.getString("error"));
    assertEquals("hunter22", call("getPassword", "{}", TOUCH).getString("password"));
  }

  @Test
  public void getPasswordDecryptsBehindThePrompt() throws Exception {
    // With nothing stored, the plugin answers at once without showing a prompt.
    assertEquals("Not enrolled", call("getPassword", "{}", TOUCH).getString("error"));
    assertNull(ShadowBiometricPrompt.getCurrentPrompt());

    call("setPassword", "{\"password\":\"hunter22\"}", TOUCH);
    JSONObject ret = call("getPassword", "{}", TOUCH);
    assertTrue(ret.getBoolean("ok"));
    assertEquals("hunter22", ret.getString("password"));
    assertTrue(call("getPassword", "{}", CANCEL).getBoolean("cancelled"));

    byte[] ct = Base64.decode(prefs().getString("password_ct", null), Base64.NO_WRAP);
    // Flipping one bit of the stored ciphertext must make the plugin answer Decrypt failed rather
    // than return any password.
    ct[0] ^= 1;
    // commit writes synchronously, so the next call reads the altered value.
    prefs().edit().putString("password_ct", Base64.encodeToString(ct, Base64.NO_WRAP)).commit();
    assertEquals("Decrypt failed", call("getPassword", "{}", TOUCH).getString("error"));
  }

  @Test
  public void accountsAreKeptApartAndDeletedOneByOne() throws Exception {
    assertFalse(call("hasPassword", "{}", null).getBoolean("enabled"));
    // The empty account is the default one: hasPassword and deletePassword with {} act on it and
    // leave work untouched.
    call("setPassword", "{\"password\":\"home\",\"account\":\"\"}", TOUCH);
    call("setPassword", "{\"password\":\"job\",\"account\":\"work\"}", TOUCH);
    assertTrue(call("hasPassword", "{}", null).getBoolean("enabled"));
    // Named accounts are stored under keys with a ::account suffix, here password_ct::work.
    assertTrue(prefs().contains("password_ct::work"));
    assertEquals("job", call("getPassword", "{\"account\":\"work\"}", TOUCH).getString("password"));

    assertTrue(call("deletePassword", "{}", null).getBoolean("ok"));
    assertFalse(call("hasPassword", "{\"account\":\"\"}", null).getBoolean("enabled"));
    assertTrue(call("hasPassword", "{\"account\":\"work\"}", null).getBoolean("enabled"));
    // Deleting the already removed default account still answers ok.
    assertTrue(call("deletePassword", "{}", null).getBoolean("ok"));
  }
}
