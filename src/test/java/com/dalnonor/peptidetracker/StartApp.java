/*
 * Runs the app once under Robolectric and prints what it came up with, driven by system properties
 * rather than assertions. app.qualifiers and app.fontScale are applied before AppHost.start, and
 * app.biometrics=none switches biometrics off after the summary. app.calls names a file of bridge
 * calls, which are played in order and printed with their answers.
 */
package com.dalnonor.peptidetracker;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Starts the app with Robolectric as the host and plays the page's calls (README). Not a test. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    String qualifiers = System.getProperty("app.qualifiers");
    // Set before AppHost.start so the activity it builds sees them.
    if (qualifiers != null) RuntimeEnvironment.setQualifiers(qualifiers);
    String fontScale = System.getProperty("app.fontScale");
    if (fontScale != null) RuntimeEnvironment.setFontScale(Float.parseFloat(fontScale));

    MainActivity activity = AppHost.start();
    WebView webView = activity.getBridge().getWebView();
    String url = webView.getUrl();
    String theme = activity.getResources().getResourceEntryName(activity.getThemeResId());
    System.out.println(
        "MainActivity up, theme " + theme
        + "\nBiometricAuth registered: " + (activity.getBridge().getPlugin("BiometricAuth") != null)
        + "\nWebView loaded " + url
        + ", status " + AppHost.load(activity, url + "/").getStatusCode()
        + "\ndensityDpi " + activity.getResources().getConfiguration().densityDpi
        + ", DENSITY_DEVICE_STABLE " + DisplayMetrics.DENSITY_DEVICE_STABLE
        + "\ntextZoom " + webView.getSettings().getTextZoom());
    // This comes after the summary, so only the calls that follow see biometrics switched off.
    if ("none".equals(System.getProperty("app.biometrics"))) {
      ShadowBiometricManager manager =
          Shadow.extract(activity.getSystemService(BiometricManager.class));
      manager.setCanAuthenticate(false);
    }

    String calls = System.getProperty("app.calls");
    if (calls == null) return;
    // Each nonblank line is one call: a method name, optional JSON options and an optional
    // trailing touch, cancel or lockout, as in getPassword {"account":"work"} cancel.
    for (String line : Files.readAllLines(Path.of(calls))) {
      if (line.isBlank()) continue;
      Matcher words =
          Pattern.compile("(\\S+)\\s*(.*?)\\s*(touch|cancel|lockout)?").matcher(line.trim());
      words.matches();
      Runnable play =
          switch (String.valueOf(words.group(3))) {
            case "cancel" -> ShadowBiometricPrompt::cancelCurrentSession;
            case "lockout" -> () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts. Try again later.");
            default -> ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully;
          };
      // A line with no options sends {}, so the bridge message stays valid JSON.
      String options = words.group(2).isEmpty() ? "{}" : words.group(2);
      System.out.println(
          "> " + line.trim() + "\n< " + AppHost.call(activity, words.group(1), options, play));
    }
  }
}
