package com.dalnonor.peptidetracker;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void attachBaseContext(Context base) {
    // Stop an enlarged "display size" (densityDpi) from scaling dp/sp: if the
    // current densityDpi is above the device's stable factory density, clamp it
    // back to the factory value via the Activity context before onCreate.
    // A densityDpi at or below the factory value is left untouched.
    Configuration configuration = new Configuration(base.getResources().getConfiguration());
    int stockDensityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
    // A value of 0 means the stable density is unknown, so nothing is clamped. Example: a stable
    // density of 420 with a display size of 480 is reset to 420.
    if (stockDensityDpi > 0 && configuration.densityDpi > stockDensityDpi) {
      configuration.densityDpi = stockDensityDpi;
      base = base.createConfigurationContext(configuration);
    }
    super.attachBaseContext(base);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register the native biometric plugin before the bridge initializes.
    registerPlugin(BiometricAuthPlugin.class);
    super.onCreate(savedInstanceState);
    // This runs after super.onCreate, since the bridge WebView only exists then.
    clampFontScale();
  }

  /**
   * Cap the WebView text size at the default 1.0 so the app doesn't scale oversized when
   * a device has a large accessibility font scale. textZoom is set to at most 100%;
   * smaller font scales are passed through.
   */
  private void clampFontScale() {
    try {
      WebView webView = getBridge().getWebView();
      WebSettings settings = webView.getSettings();
      float fontScale = getResources().getConfiguration().fontScale;
      // Example: a fontScale of 1.3 gives a zoom of 100, and 0.85 gives 85.
      int textZoom = Math.round(Math.min(fontScale, 1.0f) * 100);
      settings.setTextZoom(textZoom);
      // Keep viewport behavior consistent.
      settings.setUseWideViewPort(true);
      settings.setLoadWithOverviewMode(true);
    } catch (Exception ignored) {
      // Cosmetic only.
    }
  }
}
