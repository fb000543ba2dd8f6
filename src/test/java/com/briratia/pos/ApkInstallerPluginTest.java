package com.briratia.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerPluginTest {
  private static final byte[] APK = "PK\u0003\u0004 update of the app".getBytes(StandardCharsets.UTF_8);
  private HttpServer server;

  // Serves the update at /pos.apk on this machine; any other path answers 404.
  @Before
  public void serveTheUpdate() throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      boolean found = exchange.getRequestURI().getPath().equals("/pos.apk");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
      if (found) exchange.getResponseBody().write(APK);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stopServing() {
    server.stop(0);
  }

  @Test
  public void installHandsTheDownloadedApkToThePackageInstaller() throws Exception {
    AppHarness app = new AppHarness();

    JSONObject answer = app.answer(app.call("ApkInstaller", "install", "{url:'" + url("/pos.apk") + "'}"));

    assertTrue(answer.getBoolean("success"));
    Intent intent = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("content", intent.getData().getScheme());
    assertEquals("com.briratia.pos.fileprovider", intent.getData().getAuthority());
    try (InputStream shared = app.activity.getContentResolver().openInputStream(intent.getData())) {
      assertArrayEquals(APK, shared.readAllBytes());
    }
  }

  @Test
  public void blankUrlOrFailedDownloadIsRejectedAndNothingStarts() throws Exception {
    AppHarness app = new AppHarness();

    assertEquals("No update URL given.", app.rejection(app.call("ApkInstaller", "install", "{url:'  '}")));
    assertEquals("Could not download the update.",
      app.rejection(app.call("ApkInstaller", "install", "{url:'" + url("/missing.apk") + "'}")));
    assertNull(shadowOf(app.activity).getNextStartedActivity());
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }
}
