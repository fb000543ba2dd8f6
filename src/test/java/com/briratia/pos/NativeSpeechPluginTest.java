/*
 * Drives NativeSpeech through the bridge against Robolectric's speech recognizer. The tests play
 * the device's role in a fixed order: support check, then permission dialog, then recognizer
 * callbacks, then model download. Before AppHarness builds the activity, startWithRecognizer
 * registers a recognition service. The other helpers answer each outside request and call idle, so
 * the plugin's reply is readable afterwards. States and event data come back on the listener ids
 * that listen returned.
 */
package com.briratia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeSpeechPluginTest {
  /**
   * Single-shot and preferring on-device recognition; restartDelayMs is 300, the same time the
   * continuous test lets pass with idleFor.
   */
  private static final String START = "{sessionId:'s1',language:'ru-RU',preferOffline:true,continuous:false,restartDelayMs:300}";
  /**
   * Continuous and without preferOffline, so a retryable error leads to a restart after 300 ms.
   */
  private static final String CONTINUOUS_START = "{sessionId:'s1',language:'ru-RU',continuous:true,restartDelayMs:300}";

  @Test
  public void getAvailabilityReportsTheCheckedRecognizer() throws Exception {
    AppHarness app = startWithRecognizer();

    // Given as ru_RU but reported back as ru-RU, so the underscore form is normalised.
    String call = app.call("NativeSpeech", "getAvailability", "{language:'ru_RU',preferOffline:true,maxResults:3}");
    // The support answer lists ru-RU as installed on the device, which gives on-device use and no
    // download advice.
    answerSupportCheck(app);

    JSONObject data = app.answer(call).getJSONObject("data");
    assertTrue(data.getBoolean("available"));
    assertTrue(data.getBoolean("onDeviceAvailable"));
    assertTrue(data.getBoolean("usingOnDevice"));
    assertEquals("supported", data.getString("supportStatus"));
    assertEquals("ru-RU", data.getString("requestedLocale"));
    assertEquals("ru-RU", data.getString("actualLocale"));
    assertFalse(data.getBoolean("modelDownloadRecommended"));
  }

  @Test
  public void onDeviceCheckWithoutTheInstalledPackFallsBackToTheCloud() throws Exception {
    AppHarness app = startWithRecognizer();

    String call = app.call("NativeSpeech", "getAvailability", "{language:'ru-RU',preferOffline:true}");
    // This first answer lists ru-RU as supported on device but not installed. The plugin then runs
    // a second check, answered below, and reports cloud use with a model download recommended.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
      .triggerSupportResult(new RecognitionSupport.Builder().addSupportedOnDeviceLanguage("ru-RU").build());
    app.idle();
    answerSupportCheck(app);

    JSONObject data = app.answer(call).getJSONObject("data");
    assertEquals("supported", data.getString("supportStatus"));
    assertFalse(data.getBoolean("usingOnDevice"));
    assertTrue(data.getBoolean("modelDownloadRecommended"));
    assertEquals("language-unavailable", data.getString("errorCode"));
  }

  @Test
  public void startListeningAsksForTheMicrophoneThenEmitsResults() throws Exception {
    AppHarness app = startWithRecognizer();
    String status = app.listen("NativeSpeech", "statusChange");
    String partial = app.listen("NativeSpeech", "partialResult");
    String finals = app.listen("NativeSpeech", "finalResult");

    // The plugin asks for the microphone first and checks support only after the grant, so the
    // answers must follow that order.
    String call = app.call("NativeSpeech", "startListening", START);
    answerPermission(app, true);
    answerSupportCheck(app);

    JSONObject started = app.answer(call).getJSONObject("data");
    assertTrue(started.getBoolean("started"));
    assertEquals("s1", started.getString("sessionId"));
    assertTrue(started.getBoolean("usingOnDevice"));
    assertEquals("ru-RU", started.getString("actualLocale"));
    ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    // The requested language reaches the recognizer intent under the standard language extra.
    assertEquals("ru-RU", recognizer.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));

    recognizer.triggerOnReadyForSpeech(new Bundle());
    recognizer.triggerOnPartialResults(results("прив"));
    // Alternatives are trimmed and blanks dropped: " привет ", "", "превед" gives text "привет"
    // and alternatives ["привет","превед"].
    recognizer.triggerOnResults(results(" привет ", "", "превед"));
    app.idle();

    assertEquals("прив", app.events(partial).get(0).getString("text"));
    JSONObject result = app.events(finals).get(0);
    assertEquals("привет", result.getString("text"));
    assertEquals("[\"привет\",\"превед\"]", result.getJSONArray("alternatives").toString());
    assertEquals("final", result.getString("source"));
    // Two listening states come before stopped, because START is not continuous and the final
    // results end the session.
    assertEquals(Arrays.asList("listening", "listening", "stopped"), states(app, status));
  }

  @Test
  public void stopListeningDestroysTheRecognizer() throws Exception {
    AppHarness app = startListening(START);
    // Registered after the session started, so only the states that follow the stop are recorded.
    String status = app.listen("NativeSpeech", "statusChange");
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();

    assertTrue(app.answer(app.call("NativeSpeech", "stopListening", "{}")).getBoolean("success"));
    assertTrue(shadowOf(recognizer).isDestroyed());
    assertEquals(Arrays.asList("stopped"), states(app, status));
  }

  @Test
  public void downloadLanguageModelAnswersWithTheServiceOutcome() throws Exception {
    AppHarness app = startWithRecognizer();

    // The first request prefers offline, and the outcome the test picks is then delivered through
    // the captured listener.
    String started = app.call("NativeSpeech", "downloadLanguageModel", "{language:'ru-RU',preferOffline:true}");
    answerDownload(app, false);
    JSONObject data = app.answer(started).getJSONObject("data");
    assertTrue(data.getBoolean("started"));
    assertEquals("ru-RU", data.getString("locale"));
    assertTrue(data.getBoolean("usingOnDevice"));
    assertEquals("Android начал загрузку русского языкового пакета распознавания речи.", data.getString("message"));

    // The second request is answered with ERROR_LANGUAGE_NOT_SUPPORTED, so it ends in a rejection
    // instead.
    String failed = app.call("NativeSpeech", "downloadLanguageModel", "{language:'ru-RU'}");
    answerDownload(app, true);
    assertEquals("На устройстве не поддерживается русский язык для системного распознавания речи.", app.rejection(failed));
  }

  @Test
  public void withoutARecognizerNothingStarts() throws Exception {
    // No recognition service is registered here, so the plugin finds no recognizer.
    AppHarness app = new AppHarness();

    JSONObject availability = app.answer(app.call("NativeSpeech", "getAvailability", "{}")).getJSONObject("data");
    assertFalse(availability.getBoolean("available"));
    assertEquals("recognizer-unavailable", availability.getString("supportStatus"));

    JSONObject start = app.answer(app.call("NativeSpeech", "startListening", START));
    assertEquals("UNAVAILABLE", start.getJSONObject("error").getString("code"));
    // An unavailable recognizer ends the start before any microphone request is made.
    assertNull(shadowOf(app.activity).getLastRequestedPermission());
  }

  @Test
  public void refusedMicrophoneRejectsTheStart() throws Exception {
    AppHarness app = startWithRecognizer();

    String call = app.call("NativeSpeech", "startListening", START);
    // Denying the dialog rejects the start before any support check is made.
    answerPermission(app, false);

    assertEquals("Доступ к микрофону не выдан.", app.rejection(call));
  }

  @Test
  public void unavailableLanguageRejectsTheStartAfterAskingForItsModel() throws Exception {
    AppHarness app = startWithRecognizer();
    // The microphone is granted beforehand, so no dialog opens and the first thing asked is the
    // support check.
    grantMicrophone(app);
    String errors = app.listen("NativeSpeech", "speechError");

    String call = app.call("NativeSpeech", "startListening", START);
    // The on-device check and then the cloud check both lack the language.
    answerSupportError(app, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
    answerSupportError(app, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
    // Even after a successful model download request, the start is still rejected, with a message
    // that begins with the fixed text below.
    answerDownload(app, false);

    String message = app.rejection(call);
    assertTrue(message.startsWith("Русский языковой пакет для системного распознавания речи недоступен."));
    JSONObject error = app.events(errors).get(0);
    assertEquals("language-unavailable", error.getString("code"));
    // Missing language data is not retryable, unlike no-match in the continuous test.
    assertFalse(error.getBoolean("retryable"));
  }

  @Test
  public void retryableErrorInContinuousModeRestartsTheRecognizer() throws Exception {
    AppHarness app = startListening(CONTINUOUS_START);
    String status = app.listen("NativeSpeech", "statusChange");
    String errors = app.listen("NativeSpeech", "speechError");
    SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();

    // ERROR_NO_MATCH is retryable, so the session stays open, and the same recognizer is still
    // current right after it.
    shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    app.idle();
    JSONObject error = app.events(errors).get(0);
    assertEquals("no-match", error.getString("code"));
    assertTrue(error.getBoolean("retryable"));
    assertEquals(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

    // Once the 300 ms restart delay has passed, a new recognizer takes the old one's place and
    // gets the same language.
    app.idleFor(300);
    SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    assertNotSame(first, second);
    assertTrue(shadowOf(first).isDestroyed());
    assertEquals("ru-RU", shadowOf(second).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
    assertEquals(Arrays.asList("restarting", "restarting"), states(app, status));
  }

  @Test
  public void stopListeningRejectsAPendingStart() throws Exception {
    AppHarness app = startWithRecognizer();

    String start = app.call("NativeSpeech", "startListening", START);
    // Sent while the start still waits on the permission dialog, so the pending start is rejected
    // as cancelled and the stop succeeds.
    String stop = app.call("NativeSpeech", "stopListening", "{}");

    assertEquals("Запуск распознавания речи отменён.", app.rejection(start));
    assertTrue(app.answer(stop).getBoolean("success"));
  }

  private static AppHarness startWithRecognizer() {
    ResolveInfo service = new ResolveInfo();
    service.serviceInfo = new ServiceInfo();
    service.serviceInfo.packageName = "org.example.speech";
    service.serviceInfo.name = "org.example.speech.Recognizer";
    // Registers a resolvable recognition service before the harness builds the activity, so the
    // plugin sees a recognizer.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
    return new AppHarness();
  }

  // A session already listening, with the microphone granted beforehand.
  private static AppHarness startListening(String options) throws Exception {
    AppHarness app = startWithRecognizer();
    grantMicrophone(app);
    String call = app.call("NativeSpeech", "startListening", options);
    // With the microphone granted, no dialog opens, so only the support check needs an answer.
    answerSupportCheck(app);
    assertTrue(app.answer(call).getJSONObject("data").getBoolean("started"));
    return app;
  }

  private static void grantMicrophone(AppHarness app) {
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  // Answers the permission dialog that the plugin opened, as the user would.
  private static void answerPermission(AppHarness app, boolean granted) {
    ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
    // Only RECORD_AUDIO is expected in the request.
    assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
    // The grant comes before the result is delivered, so a later permission check agrees with what
    // the dialog reported.
    if (granted) grantMicrophone(app);
    app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    app.idle();
  }

  private static void answerSupportCheck(AppHarness app) {
    // Reports ru-RU as installed on the device, the case that allows on-device recognition.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerSupportResult(new RecognitionSupport.Builder().addInstalledOnDeviceLanguage("ru-RU").build());
    app.idle();
  }

  private static void answerSupportError(AppHarness app, int error) {
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerSupportError(error);
    app.idle();
  }

  private static void answerDownload(AppHarness app, boolean fail) {
    // The outcome runs on the executor the plugin supplied, the way a speech service would deliver
    // it.
    AppHarness.HostSpeechRecognizer.downloadExecutor.execute(() -> {
      if (fail) {
        AppHarness.HostSpeechRecognizer.downloadListener.onError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
      } else {
        AppHarness.HostSpeechRecognizer.downloadListener.onSuccess();
      }
    });
    app.idle();
  }

  private static Bundle results(String... alternatives) {
    Bundle bundle = new Bundle();
    // Alternatives go in order under RESULTS_RECOGNITION, so the first is the best match.
    bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(alternatives)));
    return bundle;
  }

  private static List<String> states(AppHarness app, String listenerId) throws Exception {
    List<String> states = new ArrayList<>();
    // Collects the state of each statusChange event, oldest first.
    for (JSONObject event : app.events(listenerId)) states.add(event.getString("state"));
    return states;
  }
}
