/*
 * Drives MainActivity under Robolectric the way a device and its page would. start gives the
 * shadow WebView a system package and installs the in-memory keystore provider before building the
 * activity. load feeds a URL to the WebView client's request interception. call posts a bridge
 * message, drains every looper, and reads the reply. The static counter is shared by all calls and
 * keeps each callbackId distinct.
 */
package com.dalnonor.peptidetracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Proxy;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The host around MainActivity for the tests and StartApp: device parts, launch, the page. */
final class AppHost {

  /**
   * Each call pre-increments this, so the first id is call1, then call2, and so on.
   */
  private static int callbackId;

  private AppHost() {}

  static MainActivity start() {
    PackageInfo systemWebView = new PackageInfo();
    systemWebView.packageName = "com.android.webview";
    systemWebView.versionName = "120.0.0.0";
    // Set before setup() so that a system WebView package with a version is in place when the
    // activity creates its WebView.
    ShadowWebView.setCurrentWebViewPackage(systemWebView);
    AndroidKeyStoreProvider.install();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Asks the WebView's client for a URL, as the WebView does. */
  static WebResourceResponse load(MainActivity activity, String url) {
    WebView webView = activity.getBridge().getWebView();
    // A dynamic proxy plays the request: getUrl, getMethod and getRequestHeaders give the URL, GET
    // and no headers, and every other method answers false.
    WebResourceRequest request =
        (WebResourceRequest)
            Proxy.newProxyInstance(
                AppHost.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) ->
                    switch (method.getName()) {
                      case "getUrl" -> Uri.parse(url);
                      case "getMethod" -> "GET";
                      case "getRequestHeaders" -> Map.of();
                      default -> false;
                    });
    // Returns whatever the client's shouldInterceptRequest returns, which is null for a URL the
    // client does not serve.
    return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
  }

  /** Posts a call as the page's JS bridge does; finger plays a shown prompt. Returns the answer. */
  static JSONObject call(MainActivity activity, String method, String options, Runnable finger)
      throws JSONException {
    WebView webView = activity.getBridge().getWebView();
    // The reply is matched on this id below.
    String id = "call" + ++callbackId;
    MessageHandler page =
        (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // The message is built by concatenation, so options must already be JSON text such as {} and
    // method must need no escaping.
    page.postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"BiometricAuth\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // Drains the loopers first, so the plugin has run and any prompt it shows exists before finger
    // is considered.
    settle();
    // finger runs only when a prompt is really shown, so calls that answer without one, such as a
    // missing password, never play it.
    if (finger != null && ShadowBiometricPrompt.getCurrentPrompt() != null) {
      finger.run();
      settle();
    }
    // The reply arrives as evaluated JavaScript, and the JSON is cut out between the first '(' and
    // the last ')'.
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    if (js == null) return null;
    JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    // A reply carrying another id, such as an earlier call's when this call evaluated nothing new,
    // gives null rather than a wrong answer.
    return id.equals(answer.getString("callbackId")) ? answer.getJSONObject("data") : null;
  }

  /**
   * Idles all loopers for three rounds, because work that one looper posts to another during a
   * round only runs in a later round.
   */
  private static void settle() {
    for (int round = 0; round < 3; round++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }
  }
}
