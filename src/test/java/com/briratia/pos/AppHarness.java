/*
 * Gives each test one started MainActivity and a synchronous way to use its plugins. call posts a
 * message to the bridge's JavaScript interface and then idles. answers and its wrappers read back
 * the fromNative scripts that RecordingWebView recorded. idle and idleFor pump Capacitor's plugin
 * looper and the main looper until both settle. HostSpeechRecognizer keeps only the latest
 * model-download request in static fields, so a test can answer it later.
 */
package com.briratia.pos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.speech.ModelDownloadListener;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Starts MainActivity as Android does and talks to its plugins as the page does: JSON messages
 * posted to Capacitor's bridge, answers and events read back from the scripts it runs in the
 * WebView. The nested shadows stand in for parts of the device (WebView, speech service) that
 * Robolectric leaves out; they are the host's, not the app's.
 */
final class AppHarness {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  /**
   * The object the bridge registered under androidBridge; call posts to it directly, with no page
   * script in between.
   */
  private final MessageHandler messageHandler;
  /**
   * Counter behind callback ids, so one harness hands out cb1, cb2 and so on without repeats.
   */
  private int callbacks = 0;

  AppHarness() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    // A current WebView package is registered before setup, so anything that asks for it while the
    // activity starts finds one.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // setup takes the activity through create, start and resume, so the bridge and its WebView
    // exist when get returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    messageHandler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // Work posted during start is drained here, so the first call meets a ready bridge.
    idle();
  }

  /** Sends one plugin call as the page's script does and returns its callback id. */
  String call(String pluginId, String methodName, String options) {
    String callbackId = "cb" + (++callbacks);
    // options is pasted in unescaped, so it must already be an object literal, and a quote inside
    // an id or name would break the message.
    messageHandler.postMessage("{callbackId:'" + callbackId + "',pluginId:'" + pluginId
      + "',methodName:'" + methodName + "',options:" + options + "}");
    // Runs the call as far as it can go, but a call that waits on outside input, such as a
    // permission dialog or a support result, is still unanswered on return.
    idle();
    return callbackId;
  }

  /** Registers the page's listener for a plugin event; its events come back on the returned id. */
  String listen(String pluginId, String eventName) {
    return call(pluginId, "addListener", "{eventName:'" + eventName + "'}");
  }

  /** Every answer or event that came back to the page for a callback id, oldest first. */
  List<JSONObject> answers(String callbackId) {
    List<JSONObject> found = new ArrayList<>();
    String prefix = "window.Capacitor.fromNative(";
    // The cast holds only while RecordingWebView is the active shadow for WebView.
    for (String script : ((RecordingWebView) Shadow.extract(webView)).scripts) {
      if (!script.startsWith(prefix)) continue;
      try {
        // Cuts the prefix and the one closing character, so "window.Capacitor.fromNative({...})"
        // yields "{...}"; a script that does not end with that parenthesis would be cut wrongly.
        JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        if (callbackId.equals(answer.getString("callbackId"))) found.add(answer);
      } catch (org.json.JSONException error) {
        // A payload that is not JSON fails the test and shows the whole script.
        throw new AssertionError(script, error);
      }
    }
    return found;
  }

  /** The only answer to a call; fails when the call is still unanswered. */
  JSONObject answer(String callbackId) {
    List<JSONObject> found = answers(callbackId);
    // Empty means no answer yet and fails with the callback id; otherwise the oldest answer is
    // returned even when later ones exist.
    assertNotNull("no answer to " + callbackId, found.isEmpty() ? null : found.get(0));
    return found.get(0);
  }

  /** The message of a call's rejection; fails when the call succeeded. */
  String rejection(String callbackId) throws org.json.JSONException {
    JSONObject answer = answer(callbackId);
    assertFalse("expected a rejection: " + answer, answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  /** The data of every event that came back on a listener's callback id. */
  List<JSONObject> events(String listenerId) {
    List<JSONObject> data = new ArrayList<>();
    // optJSONObject gives null for an answer without a data object, so the list still has one
    // entry per answer.
    for (JSONObject answer : answers(listenerId)) data.add(answer.optJSONObject("data"));
    return data;
  }

  /** Runs the plugins' thread and the main thread in turn until neither has work due. */
  void idle() {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Stops after 50 rounds without failing, so work that keeps posting itself cannot hang the
    // test.
    for (int round = 0; round < 50; round++) {
      boolean quiet = true;
      for (ShadowLooper plugins : pluginLoopers()) {
        plugins.idle();
        // quiet stays true only if every plugin looper is idle, and it stays true when there is no
        // plugin looper at all.
        quiet &= plugins.isIdle();
      }
      // Plugin work can post to the main thread, as the installer start does, and main-thread
      // callbacks can post back, so both are drained in each round.
      main.idle();
      if (quiet && main.isIdle()) return;
    }
  }

  /** Lets time pass on the main thread (restarts and timeouts are delayed posts there). */
  void idleFor(long millis) {
    // Advances the main looper's clock and runs what falls due, e.g. idleFor(300) reaches a
    // restart posted with a 300 ms delay; idle then settles what that work posted.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    idle();
  }

  // Capacitor's plugin thread (an earlier test's bridge may have left one of its own).
  private static List<ShadowLooper> pluginLoopers() {
    List<ShadowLooper> found = new ArrayList<>();
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      Thread thread = looper.getThread();
      // Loopers of dead threads are skipped, so a plugin thread left over from an earlier test
      // does not count.
      if ("CapacitorPlugins".equals(thread.getName()) && thread.isAlive()) found.add(shadowOf(looper));
    }
    return found;
  }

  /** Keeps every script the bridge runs, not only the last one. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      // Calling the superclass keeps ShadowWebView's own handling of each script.
      super.evaluateJavascript(script, callback);
    }
  }

  /** The device's service-worker controller, which Robolectric's WebView lacks. */
  @Implements(ServiceWorkerController.class)
  public static class HostServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Each call returns a new controller that has null settings and ignores any client it is
      // given.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
      };
    }
  }

  /** The speech service's answer to a model download, which Robolectric leaves unanswered. */
  @Implements(className = "android.speech.SpeechRecognizerImpl", minSdk = 35)
  public static class HostSpeechRecognizer extends ShadowSpeechRecognizerImpl {
    /**
     * Static and overwritten on each request, so only the latest download can be answered.
     */
    static Executor downloadExecutor;
    static ModelDownloadListener downloadListener;

    @Implementation(minSdk = 34)
    protected void triggerModelDownload(Intent intent, Executor executor, ModelDownloadListener listener) {
      // Starts no download; the test later runs the outcome on this executor through
      // downloadListener.
      downloadExecutor = executor;
      downloadListener = listener;
    }
  }
}
