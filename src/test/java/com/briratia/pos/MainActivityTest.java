/*
 * Starts the app through AppHarness and checks the visible results of startup. All three plugins
 * are registered, the bridge loads and serves the page, and the WebView's text zoom follows the
 * system font scale after a pause and resume.
 */
package com.briratia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersPluginsLoadsTheAppAndFollowsTheFontScale() throws IOException {
    AppHarness app = new AppHarness();

    // getPlugin is looked up by the names the page uses, the same names the other tests pass to
    // call.
    assertNotNull(app.activity.getBridge().getPlugin("NativeShare"));
    assertNotNull(app.activity.getBridge().getPlugin("NativeSpeech"));
    assertNotNull(app.activity.getBridge().getPlugin("ApkInstaller"));
    assertEquals("https://localhost", shadowOf(app.webView).getLastLoadedUrl());
    // The bridge serves that address from the app's assets, with Capacitor's script put in.
    String page = read(app.activity.getBridge().getLocalServer().shouldInterceptRequest(pageRequest()));
    assertTrue(page.contains("<title>Briratia POS</title>"));
    assertTrue(page.contains("androidBridge"));
    // At the default font scale of 1.0 the zoom is 100 percent.
    assertEquals(100, app.webView.getSettings().getTextZoom());

    // Android scales fonts non-linearly on API 34+: 1.3 gives 126 for 16sp, not 130.
    RuntimeEnvironment.setFontScale(1.3f);
    // The new zoom is expected only after this pause and resume, which is when the activity picks
    // up the changed font scale.
    app.controller.pause().resume();
    assertEquals(126, app.webView.getSettings().getTextZoom());
  }

  /**
   * A bare main-frame GET for the page root with no headers, enough for the local server to answer
   * with the page.
   */
  private static WebResourceRequest pageRequest() {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse("https://localhost/"); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  private static String read(WebResourceResponse response) throws IOException {
    try (InputStream data = response.getData()) {
      // Reads the whole body as UTF-8 and closes the stream, even when decoding fails.
      return new String(data.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
