/*
 * Bridges Android's SpeechRecognizer to a Capacitor web page: it reports whether recognition is
 * available for a language, runs listening sessions, and can ask Android to fetch an on-device
 * language pack. A start request flows from startListening through an optional microphone
 * permission request, then resolveSupport (which probes on-device support first and falls back to
 * the regular recognizer), then beginRecognition, which resolves the call and opens a recognizer
 * session. Session listeners send partialResult, finalResult, statusChange and speechError events,
 * and in continuous mode schedule a restart after each final result or retryable error. Two
 * generation counters, one for pending start calls and one for recognizer sessions, let late
 * callbacks detect that they are stale; stopListening and handleOnDestroy advance both. Shared
 * state is changed on the main thread through runOnMainThread and a main-looper handler.
 */
package com.briratia.pos;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.ModelDownloadListener;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@CapacitorPlugin(
    name = "NativeSpeech",
    permissions = {
        @Permission(alias = "audio", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class NativeSpeechPlugin extends Plugin {
    // Longest wait for a checkRecognitionSupport answer; once it passes, the probe resolves with
    // its prepared "unknown" result.
    private static final long SUPPORT_PROBE_TIMEOUT_MS = 5_000L;
    // Lower and upper bounds for the restart delay taken from the page; readStartOptions turns 50
    // into 100 and 20000 into 10000.
    private static final long MIN_RESTART_DELAY_MS = 100L;
    private static final long MAX_RESTART_DELAY_MS = 10_000L;
    // Upper bound for the requested number of alternatives; readStartOptions keeps maxResults
    // within 1 to 10.
    private static final int MAX_RECOGNITION_RESULTS = 10;
    // readStringArray reads no more than this many raw entries and drops trimmed strings longer
    // than the next limit.
    private static final int MAX_BIAS_STRINGS = 256;
    private static final int MAX_BIAS_STRING_LENGTH = 128;
    // Longer language tags are replaced by the default tag, and longer session IDs by a generated
    // one.
    private static final int MAX_LANGUAGE_TAG_LENGTH = 64;
    private static final int MAX_SESSION_ID_LENGTH = 128;

    // Main-looper handler used for restart delays, probe timeouts and moving work off other
    // threads, so all of these run on the main thread.
    private final Handler handler = new Handler(Looper.getMainLooper());
    // A single Runnable instance, so that handler.removeCallbacks in cancelRestart can find and
    // remove the one that scheduleRestart posted.
    private final Runnable restartRunnable = this::restartRecognitionSession;
    // Passed to checkRecognitionSupport and triggerModelDownload so their answers arrive on the
    // main thread; it always posts, even when called there.
    private final Executor mainThreadExecutor = runnable -> handler.post(runnable);
    // Probes that have started and not yet completed. SupportProbe adds and removes itself, and
    // handleOnDestroy cancels whatever is left.
    private final ArrayList<SupportProbe> activeSupportProbes = new ArrayList<>();
    // Raised by every startListening, stopListening and handleOnDestroy. A start request stays
    // current only while its captured value still equals this counter.
    private long startRequestGeneration = 0;
    // Generation and session ID of the start call that is waiting for permission or support; they
    // are 0 and empty when no start is pending.
    private long pendingStartGeneration = 0;
    private String pendingStartSessionId = "";

    // Recognizer of the current listening session only; support probes and model downloads create
    // and destroy their own instances.
    private SpeechRecognizer speechRecognizer;
    private PluginCall pendingStartCall;
    // Copied from the continuous option. When true, final results and retryable errors schedule
    // another session instead of stopping.
    private boolean keepListening = false;
    // True from beginRecognition until stop, destroy, a non-retryable error, a failed session
    // start, or a final result outside continuous mode.
    private boolean active = false;
    private boolean preferOffline = true;
    // Set from the support resolution, and decides whether createRecognizer tries the on-device
    // recognizer for the next session.
    private boolean useOnDevice = false;
    private boolean autoDownloadModel = true;
    private String languageTag = "ru-RU";
    private int maxResults = 5;
    // Delay used by scheduleRestart; readStartOptions replaces it on each start with a value from
    // 100 to 10000.
    private long restartDelayMs = 180L;
    // Set on onReadyForSpeech and sent as startedAt with results; it stays 0 until the first
    // session becomes ready.
    private long currentSessionStartedAt = 0L;
    // Raised at each session start and by stop or destroy; listeners compare their captured value
    // with it to ignore callbacks from replaced recognizers.
    private long recognitionGeneration = 0L;
    // Client session ID of the running session, or empty when none; it is attached to events and
    // checked by the listeners.
    private String activeClientSessionId = "";
    private ArrayList<String> biasStrings = new ArrayList<>();

    // Resolves with the support payload and has no rejection path of its own. Unsupported or
    // unknown states are reported inside the payload through supportStatus and the error fields,
    // and no microphone permission is requested.
    @PluginMethod
    public void getAvailability(PluginCall call) {
        SupportOptions options = readSupportOptions(call);

        runOnMainThread(() -> resolveSupport(options, resolution -> call.resolve(toAvailabilityPayload(resolution))));
    }

    @PluginMethod
    public void startListening(PluginCall call) {
        // Early exit before any state changes; resolveSupport checks availability again later,
        // because the answer may change while permission is requested.
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.unavailable("Системное распознавание речи недоступно.");
            return;
        }

        // When the page sends no usable sessionId, readStartOptions generates one that starts with
        // "native-" followed by System.nanoTime.
        StartOptions options = readStartOptions(call);
        // Keep a generated session id stable when the options are read again after the permission request.
        call.getData().put("sessionId", options.sessionId);

        // The start state is shared with stopListening and the recognizer callbacks, which run on
        // the main thread, so it is updated there too.
        runOnMainThread(() -> {
            // Only one start call can wait at a time, so an older one that is still pending is
            // rejected before this one replaces it.
            PluginCall staleCall = pendingStartCall;
            if (staleCall != null) {
                staleCall.reject("Запуск распознавания речи заменён новой попыткой.");
            }
            // Advancing the counter makes any permission callback, support answer or download
            // callback still running for an older call fail isCurrentStartRequest.
            startRequestGeneration += 1;
            long startGeneration = startRequestGeneration;

            // The options are stored at once, before permission or support is known, so a restart
            // of a session that is already running picks up these values.
            languageTag = options.languageTag;
            preferOffline = options.preferOffline;
            keepListening = options.keepListening;
            maxResults = options.maxResults;
            restartDelayMs = options.restartDelayMs;
            biasStrings = options.biasStrings;
            autoDownloadModel = options.autoDownloadModel;
            pendingStartCall = call;
            pendingStartGeneration = startGeneration;
            pendingStartSessionId = options.sessionId;

            if (getPermissionState("audio") != PermissionState.GRANTED) {
                // Capacitor later calls audioPermissionCallback with this same call once the user
                // answers.
                requestPermissionForAlias("audio", call, "audioPermissionCallback");
                return;
            }

            // Permission is already granted here, so the flow goes straight to the support check.
            prepareAndBeginRecognition(call, options, startGeneration);
        });
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        // Resolves in every case and sends a stopped event even when nothing was running. Raising
        // both generations makes listener callbacks, pending support answers and download
        // callbacks of earlier starts ignore themselves.
        runOnMainThread(() -> {
            keepListening = false;
            active = false;
            activeClientSessionId = "";
            recognitionGeneration += 1;
            startRequestGeneration += 1;

            PluginCall pendingCall = pendingStartCall;
            pendingStartCall = null;
            pendingStartGeneration = 0;
            pendingStartSessionId = "";
            cancelRestart();
            if (speechRecognizer != null) {
                try {
                    // Errors from stopping are ignored because destroyRecognizer cancels and
                    // releases the recognizer right after.
                    speechRecognizer.stopListening();
                } catch (Exception ignored) {}
            }
            destroyRecognizer();

            // The session ID was cleared above and null is passed, so this stopped event carries
            // no sessionId.
            emitStatus("stopped", null, null);
            if (pendingCall != null) {
                pendingCall.reject("Запуск распознавания речи отменён.");
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void downloadLanguageModel(PluginCall call) {
        SupportOptions options = readSupportOptions(call);

        // Checked before switching threads, because model download requests need API 33 or later.
        if (Build.VERSION.SDK_INT < 33) {
            call.reject("На этой версии Android нельзя автоматически запросить языковой пакет распознавания речи.");
            return;
        }

        // Resolves with started true once Android reports that the download began, was scheduled,
        // or (on API 33) was requested; any failure message becomes the rejection.
        runOnMainThread(() -> triggerLanguageModelDownload(options, new DownloadCallback() {
            @Override public void onSuccess(boolean usingOnDevice, String message) {
                JSObject response = new JSObject();
                response.put("started", true);
                response.put("locale", options.languageTag);
                response.put("usingOnDevice", usingOnDevice);
                response.put("message", message);
                call.resolve(response);
            }

            @Override public void onFailure(String message) {
                call.reject(message);
            }
        }));
    }

    @PermissionCallback
    private void audioPermissionCallback(PluginCall call) {
        // Read before anything else so the check below compares against the generation recorded
        // when this call became pending.
        long startGeneration = pendingStartGeneration;
        // The options are read again from the call data, which includes the sessionId stored by
        // startListening, so it matches pendingStartSessionId.
        StartOptions options = readStartOptions(call);

        // A newer start or a stop has already rejected this call, so a stale permission answer
        // returns without touching state.
        if (!isCurrentStartRequest(call, options, startGeneration)) {
            return;
        }

        if (getPermissionState("audio") == PermissionState.GRANTED) {
            runOnMainThread(() -> prepareAndBeginRecognition(call, options, startGeneration));
            return;
        }

        // Clearing first keeps a denied call from remaining the pending start.
        clearPendingStart(call, options, startGeneration);
        call.reject("Доступ к микрофону не выдан.");
    }

    // All four values must match. For example, if start A takes generation 1 and start B then
    // takes 2, any later callback for A sees 1 != 2 and is ignored; stop also empties
    // pendingStartCall.
    private boolean isCurrentStartRequest(PluginCall call, StartOptions options, long generation) {
        return pendingStartCall == call
            && pendingStartGeneration == generation
            && startRequestGeneration == generation
            && options.sessionId.equals(pendingStartSessionId);
    }

    // Does nothing for a stale request, so a late callback can never clear a newer pending start.
    private void clearPendingStart(PluginCall call, StartOptions options, long generation) {
        if (!isCurrentStartRequest(call, options, generation)) return;
        pendingStartCall = null;
        pendingStartGeneration = 0;
        pendingStartSessionId = "";
    }

    // A support status of "supported" or "unknown" leads to recognition, so a probe that timed out
    // or could not check still starts listening. Every other status ends the start with an error
    // event and a rejection.
    private void prepareAndBeginRecognition(PluginCall call, StartOptions options, long startGeneration) {
        resolveSupport(options.toSupportOptions(), resolution -> {
            // Support may answer after a stop or a newer start; in that case this request is
            // dropped without changes.
            if (!isCurrentStartRequest(call, options, startGeneration)) return;

            if (!resolution.available) {
                clearPendingStart(call, options, startGeneration);
                call.reject("Системное распознавание речи недоступно.");
                return;
            }

            if (!"supported".equals(resolution.supportStatus) && !"unknown".equals(resolution.supportStatus)) {
                // A session still running from an earlier start ends here, so its recognizer is
                // released and the page is told it stopped.
                if (active) {
                    cancelRestart();
                    destroyRecognizer();
                    emitStatus("stopped", null);
                }
                active = false;
                // A download is tried only when the language pack is missing but downloadable and
                // the page allowed automatic downloads. Whatever the download outcome, the start
                // call is still rejected, using the support error message when one exists.
                if ("language-unavailable".equals(resolution.supportStatus) && resolution.modelDownloadRecommended && autoDownloadModel) {
                    triggerLanguageModelDownload(options.toSupportOptions(), new DownloadCallback() {
                        @Override public void onSuccess(boolean usingOnDevice, String message) {
                            // The download may finish after a stop or a newer start; the
                            // generation check turns this callback into a no-op in that case.
                            if (!isCurrentStartRequest(call, options, startGeneration)) return;
                            clearPendingStart(call, options, startGeneration);
                            emitError("language-unavailable", resolution.errorMessage != null ? resolution.errorMessage : message, false);
                            call.reject(resolution.errorMessage != null ? resolution.errorMessage : message);
                        }

                        @Override public void onFailure(String message) {
                            if (!isCurrentStartRequest(call, options, startGeneration)) return;
                            clearPendingStart(call, options, startGeneration);
                            emitError("language-unavailable", resolution.errorMessage != null ? resolution.errorMessage : message, false);
                            call.reject(resolution.errorMessage != null ? resolution.errorMessage : message);
                        }
                    });
                    return;
                }

                // The statuses that reach this point are language-not-supported,
                // recognizer-unavailable, and language-unavailable when no download is attempted.
                String message = resolution.errorMessage != null
                    ? resolution.errorMessage
                    : "Русский язык для системного распознавания речи недоступен.";
                emitError(
                    resolution.errorCode != null ? resolution.errorCode : "language-unavailable",
                    message,
                    false
                );
                clearPendingStart(call, options, startGeneration);
                call.reject(message);
                return;
            }

            // Taken from the resolution, not from the request, so an on-device request that fell
            // back to the regular recognizer runs the session with both flags false.
            useOnDevice = resolution.usingOnDevice;
            preferOffline = resolution.preferOffline;
            beginRecognition(call, resolution, options, startGeneration);
        });
    }

    // The call is resolved before the recognizer starts, so a failure of this first session
    // reaches the page as speechError and statusChange events, not as a rejection.
    private void beginRecognition(PluginCall call, SupportResolution resolution, StartOptions options, long startGeneration) {
        if (!isCurrentStartRequest(call, options, startGeneration)) return;

        String clientSessionId = options.sessionId;
        active = true;
        this.activeClientSessionId = clientSessionId;
        cancelRestart();

        JSObject response = new JSObject();
        response.put("started", true);
        response.put("sessionId", clientSessionId);
        response.put("usingOnDevice", resolution.usingOnDevice);
        response.put("requestedLocale", resolution.requestedLocale);
        response.put("actualLocale", resolution.actualLocale);
        call.resolve(response);
        // Runs after resolve so the pending state for this call is cleared only once the page has
        // its answer.
        clearPendingStart(call, options, startGeneration);

        startRecognitionSession(false);
    }

    private void restartRecognitionSession() {
        // Checked when the delayed runnable fires, so a stop or a non-continuous state set after
        // scheduling cancels the restart.
        if (!active || !keepListening) {
            return;
        }

        runOnMainThread(() -> startRecognitionSession(true));
    }

    // Each session gets a new generation and a new recognizer. Destroying the old one first lets
    // ensureRecognizer create a fresh instance whose listener carries the new generation and
    // session ID. If creation or startListening fails, the session ends with an error, a stopped
    // status and active cleared.
    private void startRecognitionSession(boolean restarting) {
        cancelRestart();
        long sessionGeneration = ++recognitionGeneration;
        String clientSessionId = activeClientSessionId;
        destroyRecognizer();
        ensureRecognizer(sessionGeneration, clientSessionId);
        if (speechRecognizer == null) {
            emitError("unavailable", "Не удалось создать системный распознаватель речи.", false, clientSessionId);
            emitStatus("stopped", "Не удалось создать системный распознаватель речи.", clientSessionId);
            active = false;
            return;
        }

        // Built from the stored fields, so restarts use the options of the most recent start.
        Intent intent = buildRecognizerIntent(languageTag, preferOffline, maxResults, biasStrings);

        try {
            speechRecognizer.startListening(intent);
            emitStatus(restarting ? "restarting" : "listening", null, clientSessionId);
        } catch (Throwable throwable) {
            NativeSpeechError error = new NativeSpeechError("client", "Не удалось запустить распознавание речи на русском языке.", false);
            emitError(error.code, error.message, error.retryable, clientSessionId);
            emitStatus("stopped", error.message, clientSessionId);
            active = false;
        }
    }

    // Free-form model with partial results on. The offline preference and biasing strings go in as
    // raw string extras, and the biasing extra is added only when the list is not empty. Probes
    // and downloads build the same intent, so they ask about the same request the session will
    // make.
    private Intent buildRecognizerIntent(String language, boolean offline, int maxResults, ArrayList<String> biasStrings) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
        intent.putExtra("android.speech.extra.PREFER_OFFLINE", offline);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        if (!biasStrings.isEmpty()) {
            intent.putStringArrayListExtra("android.speech.extra.BIASING_STRINGS", biasStrings);
        }
        return intent;
    }

    // Both the generation and the client session ID must still match; stop clears the ID and
    // raises the generation, so either change silences older listeners.
    private boolean isCurrentRecognitionSession(long sessionGeneration, String clientSessionId) {
        return sessionGeneration == recognitionGeneration && clientSessionId.equals(activeClientSessionId);
    }

    private RecognitionListener createRecognitionListener(long sessionGeneration, String clientSessionId) {
        return new RecognitionListener() {
            private boolean isCurrentSession() {
                return isCurrentRecognitionSession(sessionGeneration, clientSessionId);
            }

            @Override public void onReadyForSpeech(Bundle params) {
                if (!isCurrentSession()) return;
                // This time is sent as startedAt with every result until the next session becomes
                // ready.
                currentSessionStartedAt = System.currentTimeMillis();
                emitStatus("listening", null, clientSessionId);
            }

            @Override public void onBeginningOfSpeech() {
                if (isCurrentSession()) emitStatus("listening", null, clientSessionId);
            }

            @Override public void onRmsChanged(float rmsdB) {
            }

            @Override public void onBufferReceived(byte[] buffer) {
            }

            @Override public void onEndOfSpeech() {
                if (isCurrentSession()) emitStatus("processing", null, clientSessionId);
            }

            // Retryable errors in continuous mode emit restarting and schedule a new session; all
            // other errors end listening. For example, ERROR_NO_MATCH maps to retryable no-match
            // and restarts, while ERROR_AUDIO maps to non-retryable audio and stops.
            @Override public void onError(int error) {
                if (!isCurrentSession() || !active) return;
                NativeSpeechError mapped = mapError(error);
                emitError(mapped.code, mapped.message, mapped.retryable, clientSessionId);
                if (keepListening && mapped.retryable) {
                    emitStatus("restarting", mapped.message, clientSessionId);
                    scheduleRestart();
                } else {
                    active = false;
                    emitStatus("stopped", mapped.message, clientSessionId);
                }
            }

            @Override public void onResults(Bundle results) {
                if (!isCurrentSession() || !active) return;
                List<String> alternatives = extractAlternatives(results);
                // The first cleaned alternative is taken as the transcript; when there are none,
                // an empty string is sent.
                String transcript = alternatives.isEmpty() ? "" : alternatives.get(0);
                emitResult("final", transcript, alternatives, clientSessionId);
                // With continuous mode each final result starts a new session after
                // restartDelayMs; otherwise the session ends here.
                if (keepListening && active) {
                    emitStatus("restarting", null, clientSessionId);
                    scheduleRestart();
                } else {
                    active = false;
                    emitStatus("stopped", null, clientSessionId);
                }
            }

            @Override public void onPartialResults(Bundle partialResults) {
                if (!isCurrentSession() || !active) return;
                List<String> alternatives = extractAlternatives(partialResults);
                String transcript = alternatives.isEmpty() ? "" : alternatives.get(0);
                emitResult("partial", transcript, alternatives, clientSessionId);
            }

            @Override public void onEvent(int eventType, Bundle params) {
            }
        };
    }

    // The listener is attached only when a recognizer is created, which is why
    // startRecognitionSession destroys the old recognizer just before calling this.
    private void ensureRecognizer(long sessionGeneration, String clientSessionId) {
        if (speechRecognizer != null) return;
        speechRecognizer = createRecognizer(useOnDevice);
        if (speechRecognizer != null) {
            speechRecognizer.setRecognitionListener(createRecognitionListener(sessionGeneration, clientSessionId));
        }
    }

    // The on-device recognizer is tried only when requested, on API 31 or later, and reported
    // available. If that fails, the default recognizer is created instead, so a request for
    // on-device can return a regular recognizer; null is returned only when both fail.
    private SpeechRecognizer createRecognizer(boolean onDevice) {
        if (onDevice && Build.VERSION.SDK_INT >= 31 && isOnDeviceRecognitionAvailable()) {
            try {
                return SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
            } catch (Throwable ignored) {
            }
        }

        try {
            return SpeechRecognizer.createSpeechRecognizer(getContext());
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void destroyRecognizer() {
        if (speechRecognizer == null) return;
        try {
            // Cancel errors are ignored so destroy still runs and the field is always cleared.
            speechRecognizer.cancel();
        } catch (Exception ignored) {}
        speechRecognizer.destroy();
        speechRecognizer = null;
    }

    private void scheduleRestart() {
        // Removing first leaves at most one restart pending.
        cancelRestart();
        handler.postDelayed(restartRunnable, restartDelayMs);
    }

    private void cancelRestart() {
        handler.removeCallbacks(restartRunnable);
    }

    private boolean isOnDeviceRecognitionAvailable() {
        if (Build.VERSION.SDK_INT < 31) return false;
        return SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
    }

    // Produces one SupportResolution for the options along three paths: recognizer unavailable, a
    // fixed "supported" below API 33 where checkRecognitionSupport does not exist, or probes. The
    // callback may run synchronously or later on the main thread, depending on the path.
    private void resolveSupport(SupportOptions options, SupportResolutionCallback callback) {
        boolean systemAvailable = SpeechRecognizer.isRecognitionAvailable(getContext());
        boolean onDeviceAvailable = isOnDeviceRecognitionAvailable();

        if (!systemAvailable) {
            callback.onResolved(new SupportResolution(
                false,
                onDeviceAvailable,
                false,
                options.preferOffline,
                options.languageTag,
                options.languageTag,
                "recognizer-unavailable",
                false,
                "recognizer-unavailable",
                "Системное распознавание речи недоступно."
            ));
            return;
        }

        if (Build.VERSION.SDK_INT < 33) {
            // Without a probe, on-device is chosen only when offline is preferred and the device
            // reports it available.
            boolean fallbackOnDevice = options.preferOffline && onDeviceAvailable;
            callback.onResolved(new SupportResolution(
                true,
                onDeviceAvailable,
                fallbackOnDevice,
                fallbackOnDevice,
                options.languageTag,
                options.languageTag,
                "supported",
                false,
                null,
                null
            ));
            return;
        }

        // The on-device recognizer is probed first. If it is not supported, the regular recognizer
        // is probed with offline off. A regular success gives a non-on-device "supported" result
        // that recommends a download when the on-device answer was language-unavailable. Otherwise
        // an "unknown" second answer wins, else the first. For example, on-device
        // language-unavailable and regular language-not-supported yields the language-unavailable
        // result.
        if (options.preferOffline && onDeviceAvailable) {
            probeSupport(options, true, firstResult -> {
                if ("supported".equals(firstResult.supportStatus)) {
                    callback.onResolved(firstResult);
                    return;
                }

                probeSupport(new SupportOptions(options.languageTag, false, options.maxResults, options.biasStrings), false, secondResult -> {
                    if ("supported".equals(secondResult.supportStatus)) {
                        callback.onResolved(new SupportResolution(
                            true,
                            onDeviceAvailable,
                            false,
                            false,
                            options.languageTag,
                            options.languageTag,
                            "supported",
                            "language-unavailable".equals(firstResult.supportStatus),
                            firstResult.errorCode,
                            firstResult.errorMessage
                        ));
                        return;
                    }

                    callback.onResolved("unknown".equals(secondResult.supportStatus) ? secondResult : firstResult);
                });
            });
            return;
        }

        // Offline is preferred but on-device is missing, so the regular recognizer is probed with
        // offline turned off.
        probeSupport(options.preferOffline
            ? new SupportOptions(options.languageTag, false, options.maxResults, options.biasStrings)
            : options, false, callback::onResolved);
    }

    // Asks one throwaway recognizer whether the language is supported. SupportProbe passes exactly
    // one answer to the callback, taken from whichever of result, error, thrown exception or
    // timeout comes first, and then destroys the recognizer. Failing to create a recognizer gives
    // recognizer-unavailable at once, with available still true.
    private void probeSupport(SupportOptions options, boolean onDeviceRequested, SupportResolutionCallback callback) {
        SpeechRecognizer recognizer = createRecognizer(onDeviceRequested);
        if (recognizer == null) {
            callback.onResolved(new SupportResolution(
                true,
                isOnDeviceRecognitionAvailable(),
                onDeviceRequested,
                options.preferOffline,
                options.languageTag,
                options.languageTag,
                "recognizer-unavailable",
                false,
                "recognizer-unavailable",
                "Не удалось создать системный распознаватель речи."
            ));
            return;
        }

        Intent intent = buildRecognizerIntent(options.languageTag, options.preferOffline, options.maxResults, options.biasStrings);

        // The third argument is the result used when Android gives no answer within
        // SUPPORT_PROBE_TIMEOUT_MS.
        SupportProbe probe = new SupportProbe(
            recognizer,
            callback,
            new SupportResolution(
                true,
                isOnDeviceRecognitionAvailable(),
                onDeviceRequested,
                options.preferOffline,
                options.languageTag,
                options.languageTag,
                "unknown",
                false,
                "cannot-check-support",
                "Android не ответил на проверку поддержки русского языка для распознавания речи."
            )
        );
        // Registers the probe and posts its timeout before the check is issued; answers come
        // through mainThreadExecutor, which posts them, so finish runs after start.
        probe.start();

        try {
            recognizer.checkRecognitionSupport(intent, mainThreadExecutor, new RecognitionSupportCallback() {
                // An on-device answer counts as "supported" only when the language pack is
                // installed. A pack that can still be downloaded is reported like
                // ERROR_LANGUAGE_UNAVAILABLE, any other language like ERROR_LANGUAGE_NOT_SUPPORTED.
                // Any other support result counts as "supported".
                @Override public void onSupportResult(RecognitionSupport recognitionSupport) {
                    if (onDeviceRequested && !recognitionSupport.getInstalledOnDeviceLanguages().contains(options.languageTag)) {
                        boolean downloadable = recognitionSupport.getSupportedOnDeviceLanguages().contains(options.languageTag)
                            || recognitionSupport.getPendingOnDeviceLanguages().contains(options.languageTag);
                        probe.finish(mapSupportError(
                            downloadable ? SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE : SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                            onDeviceRequested,
                            options.preferOffline,
                            options.languageTag
                        ));
                        return;
                    }
                    probe.finish(new SupportResolution(
                        true,
                        isOnDeviceRecognitionAvailable(),
                        onDeviceRequested,
                        options.preferOffline,
                        options.languageTag,
                        options.languageTag,
                        "supported",
                        false,
                        null,
                        null
                    ));
                }

                @Override public void onError(int error) {
                    // mapSupportError turns the platform error code into a status. For example,
                    // ERROR_LANGUAGE_UNAVAILABLE becomes language-unavailable with a download
                    // recommended.
                    probe.finish(mapSupportError(error, onDeviceRequested, options.preferOffline, options.languageTag));
                }
            });
        } catch (Throwable throwable) {
            // A failure to even ask gives "unknown", which prepareAndBeginRecognition still treats
            // as good enough to start.
            probe.finish(new SupportResolution(
                true,
                isOnDeviceRecognitionAvailable(),
                onDeviceRequested,
                options.preferOffline,
                options.languageTag,
                options.languageTag,
                "unknown",
                false,
                "cannot-check-support",
                "Android не смог проверить поддержку русского языка для распознавания речи."
            ));
        }
    }

    private void cancelActiveSupportProbes() {
        // Iterates over a copy because each cancel removes the probe from the list. Cancelled
        // probes do not call their callbacks.
        for (SupportProbe probe : new ArrayList<>(activeSupportProbes)) {
            probe.cancel();
        }
    }

    // Requests the language pack through a temporary recognizer, which is destroyed on every
    // outcome. On API 34 and later the listener reports success, scheduling or an error; on API 33
    // the request has no result callback, so success is reported right after it is sent. The
    // usingOnDevice flag passed on is whether an on-device recognizer was requested.
    private void triggerLanguageModelDownload(SupportOptions options, DownloadCallback callback) {
        if (Build.VERSION.SDK_INT < 33) {
            callback.onFailure("На этой версии Android нельзя автоматически запросить языковой пакет распознавания речи.");
            return;
        }

        boolean onDeviceRequested = options.preferOffline && isOnDeviceRecognitionAvailable();
        SpeechRecognizer recognizer = createRecognizer(onDeviceRequested);
        if (recognizer == null) {
            callback.onFailure("Не удалось создать системный распознаватель речи для загрузки языкового пакета.");
            return;
        }

        // Offline preference is forced on in this intent whatever the options say.
        Intent intent = buildRecognizerIntent(options.languageTag, true, options.maxResults, options.biasStrings);

        try {
            if (Build.VERSION.SDK_INT >= 34) {
                recognizer.triggerModelDownload(intent, mainThreadExecutor, new ModelDownloadListener() {
                    // Progress updates are not forwarded; only the final outcome reaches the
                    // callback.
                    @Override public void onProgress(int completedPercent) {
                    }

                    @Override public void onSuccess() {
                        recognizer.destroy();
                        callback.onSuccess(onDeviceRequested, "Android начал загрузку русского языкового пакета распознавания речи.");
                    }

                    @Override public void onScheduled() {
                        recognizer.destroy();
                        callback.onSuccess(onDeviceRequested, "Android запланировал загрузку русского языкового пакета распознавания речи.");
                    }

                    @Override public void onError(int error) {
                        recognizer.destroy();
                        callback.onFailure(mapError(error).message);
                    }
                });
                return;
            }

            recognizer.triggerModelDownload(intent);
            recognizer.destroy();
            callback.onSuccess(onDeviceRequested, "Android запросил загрузку русского языкового пакета распознавания речи.");
        } catch (Throwable throwable) {
            recognizer.destroy();
            callback.onFailure("Не удалось запросить загрузку русского языкового пакета распознавания речи.");
        }
    }

    // The error fields are added only when set, so a supported result has no errorCode or
    // errorMessage keys.
    private JSObject toAvailabilityPayload(SupportResolution resolution) {
        JSObject payload = new JSObject();
        payload.put("available", resolution.available);
        payload.put("onDeviceAvailable", resolution.onDeviceAvailable);
        payload.put("preferOffline", resolution.preferOffline);
        payload.put("requestedLocale", resolution.requestedLocale);
        payload.put("actualLocale", resolution.actualLocale);
        payload.put("supportStatus", resolution.supportStatus);
        payload.put("usingOnDevice", resolution.usingOnDevice);
        payload.put("modelDownloadRecommended", resolution.modelDownloadRecommended);
        if (resolution.errorCode != null) payload.put("errorCode", resolution.errorCode);
        if (resolution.errorMessage != null) payload.put("errorMessage", resolution.errorMessage);
        return payload;
    }

    // Only three platform codes change the status: not supported, unavailable (which also
    // recommends a download) and server disconnected. Every other code gives "unknown", so a start
    // still goes ahead. For example, ERROR_NETWORK gives status unknown with code network.
    private SupportResolution mapSupportError(int error, boolean onDeviceRequested, boolean preferOffline, String languageTag) {
        NativeSpeechError mapped = mapError(error);
        String supportStatus = "unknown";
        boolean modelDownloadRecommended = false;
        switch (error) {
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                supportStatus = "language-not-supported";
                break;
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                supportStatus = "language-unavailable";
                modelDownloadRecommended = true;
                break;
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                supportStatus = "recognizer-unavailable";
                break;
            default:
                supportStatus = "unknown";
        }

        return new SupportResolution(
            true,
            isOnDeviceRecognitionAvailable(),
            onDeviceRequested,
            preferOffline,
            languageTag,
            languageTag,
            supportStatus,
            modelDownloadRecommended,
            mapped.code,
            mapped.message
        );
    }

    // One-shot wrapper that ties a probe recognizer to its callback and timeout. All its methods
    // run on the main thread, so the completed flag needs no locking.
    private final class SupportProbe {
        private final SpeechRecognizer recognizer;
        private final SupportResolutionCallback callback;
        private final SupportResolution timeoutResolution;
        private final Runnable timeout;
        private boolean completed = false;

        SupportProbe(SpeechRecognizer recognizer, SupportResolutionCallback callback, SupportResolution timeoutResolution) {
            this.recognizer = recognizer;
            this.callback = callback;
            this.timeoutResolution = timeoutResolution;
            // Created once so the same Runnable can be removed from the handler when the probe
            // completes first.
            timeout = () -> finish(timeoutResolution);
        }

        void start() {
            activeSupportProbes.add(this);
            handler.postDelayed(timeout, SUPPORT_PROBE_TIMEOUT_MS);
        }

        void finish(SupportResolution resolution) {
            complete(resolution, true);
        }

        void cancel() {
            complete(null, false);
        }

        /**
         * The first completion wins and later calls return at once. It removes the timeout,
         * deregisters the probe, and destroys the recognizer, and it calls back only when it comes
         * through finish, not through cancel.
         */
        private void complete(SupportResolution resolution, boolean notifyCallback) {
            if (completed) return;
            completed = true;
            handler.removeCallbacks(timeout);
            activeSupportProbes.remove(this);
            try {
                recognizer.destroy();
            } catch (Exception ignored) {}
            if (notifyCallback) {
                callback.onResolved(resolution);
            }
        }
    }

    // Defaults: language ru-RU, offline preferred, continuous on, 5 results, 180 ms restart delay,
    // automatic download on. The number of results is clamped to 1..10 and the delay to
    // 100..10000, so maxResults 0 becomes 1 and 50 becomes 10.
    private StartOptions readStartOptions(PluginCall call) {
        String sessionId = normalizeSessionId(call.getString("sessionId"));
        String requestedLanguage = normalizeLanguageTag(call.getString("language", "ru-RU"));
        boolean offline = call.getBoolean("preferOffline", true);
        boolean continuous = call.getBoolean("continuous", true);
        int requestedMaxResults = clamp(call.getInt("maxResults", 5), 1, MAX_RECOGNITION_RESULTS);
        Long callProvidedRestartDelay = call.getLong("restartDelayMs");
        long requestedRestartDelay = clamp(callProvidedRestartDelay != null ? callProvidedRestartDelay : 180L, MIN_RESTART_DELAY_MS, MAX_RESTART_DELAY_MS);
        boolean requestedAutoDownloadModel = call.getBoolean("autoDownloadModel", true);
        ArrayList<String> requestedBiasStrings = readStringArray(call, "biasStrings");
        return new StartOptions(
            sessionId,
            requestedLanguage,
            offline,
            continuous,
            requestedMaxResults,
            requestedRestartDelay,
            requestedAutoDownloadModel,
            requestedBiasStrings
        );
    }

    // Same parsing as readStartOptions for the options that matter to a support check or download;
    // no session ID, continuous flag or delay is read.
    private SupportOptions readSupportOptions(PluginCall call) {
        String requestedLanguage = normalizeLanguageTag(call.getString("language", "ru-RU"));
        boolean requestedPreferOffline = call.getBoolean("preferOffline", true);
        int requestedMaxResults = clamp(call.getInt("maxResults", 5), 1, MAX_RECOGNITION_RESULTS);
        ArrayList<String> requestedBiasStrings = readStringArray(call, "biasStrings");
        return new SupportOptions(
            requestedLanguage,
            requestedPreferOffline,
            requestedMaxResults,
            requestedBiasStrings
        );
    }

    // Trims each of at most the first MAX_BIAS_STRINGS entries and drops empty, too long or
    // duplicate values. Skipped entries still count toward the limit. For example, [" a ", "a",
    // ""] gives ["a"]. A missing key gives an empty list.
    private ArrayList<String> readStringArray(PluginCall call, String key) {
        ArrayList<String> list = new ArrayList<>();
        JSArray source = call.getArray(key);
        if (source == null) return list;
        int limit = Math.min(source.length(), MAX_BIAS_STRINGS);
        for (int index = 0; index < limit; index += 1) {
            String value = source.optString(index, "");
            if (value == null) continue;
            String trimmed = value.trim();
            if (trimmed.isEmpty() || trimmed.length() > MAX_BIAS_STRING_LENGTH || list.contains(trimmed)) continue;
            list.add(trimmed);
        }
        return list;
    }

    private String normalizeLanguageTag(String value) {
        if (value == null) return "ru-RU";
        // Underscores become hyphens, so "en_US" becomes "en-US". The pattern needs 2 to 8 letters
        // followed by optional hyphen groups of 1 to 8 letters or digits, so "zh-Hant-TW" is kept
        // while "e" falls back to ru-RU.
        String trimmed = value.trim().replace('_', '-');
        if (trimmed.isEmpty() || trimmed.length() > MAX_LANGUAGE_TAG_LENGTH || !trimmed.matches("[A-Za-z]{2,8}(?:-[A-Za-z0-9]{1,8})*")) {
            return "ru-RU";
        }
        return trimmed;
    }

    private String normalizeSessionId(String value) {
        // Missing, blank or too long IDs are replaced by "native-" plus System.nanoTime.
        if (value == null) return "native-" + System.nanoTime();
        String trimmed = value.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_SESSION_ID_LENGTH) {
            return "native-" + System.nanoTime();
        }
        return trimmed;
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    private long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }

    // The event name follows the source: "partial" sends partialResult and anything else sends
    // finalResult. startedAt comes from the last onReadyForSpeech, and endedAt is the time of
    // sending.
    private void emitResult(String source, String transcript, List<String> alternatives, String sessionId) {
        JSObject payload = new JSObject();
        payload.put("sessionId", sessionId);
        payload.put("text", transcript == null ? "" : transcript);
        payload.put("alternatives", toJsArray(alternatives));
        payload.put("source", source);
        payload.put("startedAt", currentSessionStartedAt);
        payload.put("endedAt", System.currentTimeMillis());
        notifyListeners(source.equals("partial") ? "partialResult" : "finalResult", payload);
    }

    // Uses the running session's ID, or no ID when none is running.
    private void emitStatus(String state, String message) {
        emitStatus(state, message, activeClientSessionId.isEmpty() ? null : activeClientSessionId);
    }

    private void emitStatus(String state, String message, String sessionId) {
        JSObject payload = new JSObject();
        // An empty or null session ID leaves the key out, and a null message leaves out the
        // message key.
        if (sessionId != null && !sessionId.isEmpty()) {
            payload.put("sessionId", sessionId);
        }
        payload.put("state", state);
        if (message != null) {
            payload.put("message", message);
        }
        notifyListeners("statusChange", payload);
    }

    private void emitError(String code, String message, boolean retryable) {
        // Same session ID rule as the two-argument emitStatus.
        emitError(code, message, retryable, activeClientSessionId.isEmpty() ? null : activeClientSessionId);
    }

    private void emitError(String code, String message, boolean retryable, String sessionId) {
        JSObject payload = new JSObject();
        if (sessionId != null && !sessionId.isEmpty()) {
            payload.put("sessionId", sessionId);
        }
        payload.put("code", code);
        payload.put("message", message);
        payload.put("retryable", retryable);
        notifyListeners("speechError", payload);
    }

    private List<String> extractAlternatives(Bundle bundle) {
        // A missing results key gives an empty list; null and blank alternatives are dropped, and
        // the rest are trimmed.
        ArrayList<String> raw = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (raw == null) return new ArrayList<>();
        List<String> items = new ArrayList<>();
        for (String value : raw) {
            if (value == null) continue;
            String trimmed = value.trim();
            if (!trimmed.isEmpty()) {
                items.add(trimmed);
            }
        }
        return items;
    }

    private JSArray toJsArray(List<String> values) {
        JSArray array = new JSArray();
        for (String value : values) {
            array.put(value);
        }
        return array;
    }

    // The retryable flag decides whether onError restarts in continuous mode. The retryable codes
    // are client, network-timeout, no-match, busy, speech-timeout and server-disconnected. An
    // unmapped platform code is put into the message as a number.
    private NativeSpeechError mapError(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return new NativeSpeechError("audio", "Системе не удалось записать звук с микрофона.", false);
            case SpeechRecognizer.ERROR_CLIENT:
                return new NativeSpeechError("client", "Системное распознавание речи остановилось.", true);
            case SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS:
                return new NativeSpeechError("cannot-listen-download", "Android не смог отследить загрузку языкового пакета распознавания речи.", false);
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                return new NativeSpeechError("language-not-supported", "На устройстве не поддерживается русский язык для системного распознавания речи.", false);
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return new NativeSpeechError("language-unavailable", "Русский языковой пакет для системного распознавания речи недоступен. Проверьте настройки языка и офлайн-распознавания Google.", false);
            case SpeechRecognizer.ERROR_NETWORK:
                return new NativeSpeechError("network", "Системе не удалось использовать русское распознавание речи. Проверьте подключение и языковой пакет.", false);
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return new NativeSpeechError("network-timeout", "Распознавание речи не ответило вовремя.", true);
            case SpeechRecognizer.ERROR_NO_MATCH:
                return new NativeSpeechError("no-match", "Речь не распознана уверенно. Повторяю прослушивание.", true);
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return new NativeSpeechError("busy", "Системный распознаватель занят. Пробую снова.", true);
            case SpeechRecognizer.ERROR_SERVER:
                return new NativeSpeechError("server", "Системное распознавание временно недоступно.", false);
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return new NativeSpeechError("speech-timeout", "Речь не обнаружена. Продолжаю слушать.", true);
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                return new NativeSpeechError("too-many-requests", "Системное распознавание временно ограничило новые попытки.", false);
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return new NativeSpeechError("permission", "Для голосового ввода нужен доступ к микрофону.", false);
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                return new NativeSpeechError("server-disconnected", "Сервис системного распознавания речи был отключён. Перезапустите голосовой ввод.", true);
            case SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT:
                return new NativeSpeechError("cannot-check-support", "Android не смог проверить поддержку русского языка для распознавания речи.", false);
            default:
                return new NativeSpeechError("unknown", "Системное распознавание речи вернуло неизвестную ошибку (код " + error + "). Проверьте, что установлен русский язык и офлайн-распознавание Google.", false);
        }
    }

    // State is reset at once on the calling thread, and both generations are raised so that any
    // callback still in flight ignores itself. Probe cancellation, recognizer teardown and
    // rejection of a pending start are posted to the main thread.
    @Override
    protected void handleOnDestroy() {
        keepListening = false;
        active = false;
        activeClientSessionId = "";
        recognitionGeneration += 1;
        startRequestGeneration += 1;
        PluginCall pendingCall = pendingStartCall;
        pendingStartCall = null;
        pendingStartGeneration = 0;
        pendingStartSessionId = "";
        cancelRestart();
        runOnMainThread(() -> {
            cancelActiveSupportProbes();
            destroyRecognizer();
            if (pendingCall != null) {
                pendingCall.reject("Запуск распознавания речи отменён.");
            }
        });
        super.handleOnDestroy();
    }

    // Runs inline when already on the main thread, so effects are visible at once to the caller
    // there; otherwise posts to the handler.
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        handler.post(runnable);
    }

    // Snapshot of one start request that travels through permission, support and begin steps; the
    // session ID in it identifies the request in isCurrentStartRequest.
    private static final class StartOptions {
        final String sessionId;
        final String languageTag;
        final boolean preferOffline;
        final boolean keepListening;
        final int maxResults;
        final long restartDelayMs;
        final boolean autoDownloadModel;
        final ArrayList<String> biasStrings;

        StartOptions(
            String sessionId,
            String languageTag,
            boolean preferOffline,
            boolean keepListening,
            int maxResults,
            long restartDelayMs,
            boolean autoDownloadModel,
            ArrayList<String> biasStrings
        ) {
            this.sessionId = sessionId;
            this.languageTag = languageTag;
            this.preferOffline = preferOffline;
            this.keepListening = keepListening;
            this.maxResults = maxResults;
            this.restartDelayMs = restartDelayMs;
            this.autoDownloadModel = autoDownloadModel;
            this.biasStrings = biasStrings;
        }

        /**
         * The bias list is passed by reference, not copied.
         */
        SupportOptions toSupportOptions() {
            return new SupportOptions(languageTag, preferOffline, maxResults, biasStrings);
        }
    }

    // The options a support probe or model download needs; resolveSupport builds variants of it
    // with offline turned off for the regular recognizer fallback.
    private static final class SupportOptions {
        final String languageTag;
        final boolean preferOffline;
        final int maxResults;
        final ArrayList<String> biasStrings;

        SupportOptions(
            String languageTag,
            boolean preferOffline,
            int maxResults,
            ArrayList<String> biasStrings
        ) {
            this.languageTag = languageTag;
            this.preferOffline = preferOffline;
            this.maxResults = maxResults;
            this.biasStrings = biasStrings;
        }
    }

    private interface SupportResolutionCallback {
        void onResolved(SupportResolution resolution);
    }

    // Success carries whether an on-device recognizer was requested and a message for the page;
    // failure carries a message that becomes a rejection or error event.
    private interface DownloadCallback {
        void onSuccess(boolean usingOnDevice, String message);
        void onFailure(String message);
    }

    // Answer of a support check. available is false only when the system recognizer is
    // unavailable. supportStatus is one of supported, unknown, language-not-supported,
    // language-unavailable or recognizer-unavailable. Every construction here passes the same tag
    // as the requested and the actual locale.
    private static final class SupportResolution {
        final boolean available;
        final boolean onDeviceAvailable;
        final boolean usingOnDevice;
        final boolean preferOffline;
        final String requestedLocale;
        final String actualLocale;
        final String supportStatus;
        final boolean modelDownloadRecommended;
        final String errorCode;
        final String errorMessage;

        SupportResolution(
            boolean available,
            boolean onDeviceAvailable,
            boolean usingOnDevice,
            boolean preferOffline,
            String requestedLocale,
            String actualLocale,
            String supportStatus,
            boolean modelDownloadRecommended,
            String errorCode,
            String errorMessage
        ) {
            this.available = available;
            this.onDeviceAvailable = onDeviceAvailable;
            this.usingOnDevice = usingOnDevice;
            this.preferOffline = preferOffline;
            this.requestedLocale = requestedLocale;
            this.actualLocale = actualLocale;
            this.supportStatus = supportStatus;
            this.modelDownloadRecommended = modelDownloadRecommended;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    // Code and message for the page, plus whether listening may retry after the error.
    private static final class NativeSpeechError {
        final String code;
        final String message;
        final boolean retryable;

        NativeSpeechError(String code, String message, boolean retryable) {
            this.code = code;
            this.message = message;
            this.retryable = retryable;
        }
    }
}
