/*
 * Registers three native plugins and keeps the WebView's text zoom in step with the system font
 * scale. The zoom is the ratio of 16sp to 16dp in pixels. It is applied after onCreate, again from
 * a task posted to the WebView, and on each resume.
 */
package com.briratia.pos;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private static final float WEB_BODY_TEXT_SP = 16f;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate so the bridge it builds includes them.
    registerPlugin(ApkInstallerPlugin.class);
    registerPlugin(NativeSpeechPlugin.class);
    registerPlugin(NativeSharePlugin.class);
    super.onCreate(savedInstanceState);
    applySystemTextScale();

    WebView webView = getBridge().getWebView();
    if (webView != null) {
      // Queues a second pass that runs after onCreate has returned.
      webView.post(this::applySystemTextScale);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The system font scale can change while the activity is paused.
    applySystemTextScale();
  }

  private void applySystemTextScale() {
    WebView webView = getBridge().getWebView();
    if (webView == null) return;
    int textZoomPercent = resolveSystemTextZoomPercent(getResources().getDisplayMetrics());
    webView.getSettings().setTextZoom(textZoomPercent);
  }

  static int resolveSystemTextZoomPercent(DisplayMetrics metrics) {
    float scaledPixels = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_SP,
      WEB_BODY_TEXT_SP,
      metrics
    );
    float densityPixels = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      WEB_BODY_TEXT_SP,
      metrics
    );
    // Density cancels out, so at font scale 1.3 the ratio is 1.3 and the result is 130.
    // Non-positive pixel values fall back to 100, and the result is never below 1.
    if (scaledPixels <= 0 || densityPixels <= 0) return 100;
    return Math.max(1, Math.round((scaledPixels / densityPixels) * 100f));
  }
}
