/*
 * Checks what MainActivity sets up at launch under Robolectric: its theme, the bridge with the
 * biometric plugin, and the bundled page served from localhost. It also checks how screen density
 * and font scale are limited. Each test starts its own activity through AppHost.start after
 * setting any qualifiers or font scale it needs.
 */
package com.dalnonor.peptidetracker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithThemeBridgePluginAndBundledPage() throws Exception {
    MainActivity activity = AppHost.start();

    assertEquals(R.style.AppTheme_NoActionBar, activity.getThemeResId());
    assertNull(activity.getSupportActionBar());
    assertNotNull(activity.getBridge().getPlugin("BiometricAuth"));
    // A round trip through the bridge shows the plugin answers calls, not merely that it is
    // registered.
    assertTrue(AppHost.call(activity, "hasPassword", "{}", null).getBoolean("ok"));

    String url = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    assertEquals("https://localhost", url);
    // The page is fetched through the WebView client as the WebView would request it, and it must
    // contain the bundled page's marker text.
    WebResourceResponse page = AppHost.load(activity, url + "/");
    assertEquals(200, page.getStatusCode());
    assertTrue(new String(page.getData().readAllBytes(), UTF_8).contains("<p>Peptide Tracker</p>"));
  }

  @Test
  public void clampsDensityAboveStableAndLeavesLowerAlone() {
    // xhdpi lies above the stable device density and must be brought down to
    // DENSITY_DEVICE_STABLE, while ldpi lies below it and stays at DENSITY_LOW.
    RuntimeEnvironment.setQualifiers("xhdpi");
    assertEquals(
        DisplayMetrics.DENSITY_DEVICE_STABLE,
        AppHost.start().getResources().getConfiguration().densityDpi);

    RuntimeEnvironment.setQualifiers("ldpi");
    assertEquals(
        DisplayMetrics.DENSITY_LOW, AppHost.start().getResources().getConfiguration().densityDpi);
  }

  @Test
  public void capsWebViewTextZoomAtFontScaleOne() {
    // A font scale of 1.3 gives a zoom of 100, not 130, so larger system fonts are capped, while
    // 0.85 passes through as 85.
    RuntimeEnvironment.setFontScale(1.3f);
    WebSettings settings = AppHost.start().getBridge().getWebView().getSettings();
    assertEquals(100, settings.getTextZoom());
    assertTrue(settings.getUseWideViewPort());
    assertTrue(settings.getLoadWithOverviewMode());

    RuntimeEnvironment.setFontScale(0.85f);
    assertEquals(85, AppHost.start().getBridge().getWebView().getSettings().getTextZoom());
  }
}
