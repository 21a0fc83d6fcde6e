/*
 * Couples one spoken prompt per number field with a microphone listen, all on the main thread.
 * startField stops earlier work and checks the RECORD_AUDIO permission, which may be resumed later
 * through onRequestPermissionsResult. speak then creates the TextToSpeech engine on first use, and
 * initialized picks a local German voice and replays the waiting speech. After the utterance ends,
 * listen opens a SpeechRecognizer whose text goes through GermanSpokenNumber to the Listener. The
 * shared generation counter is raised by stopInternal; every callback captures it as a token and
 * acts only while live(token) still matches. Watchdogs turn silence into failures or retries.
 */
package de.evdefen.hausenergie;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Small state machine that couples speech output, microphone listening and exactly one number field.
 * Every asynchronous TTS, permission and recognizer callback is ignored after stopping, pausing,
 * shutdown or a newer field start.
 */
public final class SpeechGuide {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; the
     * host activity must forward its permission results to that method.
     */
    public static final int MICROPHONE_PERMISSION_REQUEST = 7401;

    /**
     * Receives progress text, the parsed value with its spoken echo, failure messages that leave
     * manual entry as the fallback, and a spoken cancel request.
     */
    public interface Listener {
        void onStatus(String message);
        void onNumber(String formattedValue, String spokenEcho);
        void onFailure(String message);
        default void onCancelRequested() {
        }
    }

    private final Activity activity;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created on first speak and kept across fields; only shutdown releases it.
     */
    private TextToSpeech tts;
    /**
     * -1 is never reset, so after one failed setup every later speak fails at once without
     * creating a new engine.
     */
    private int ttsState = 0; // 0 pending, 1 ready/German verified, -1 not usable.
    private SpeechRecognizer recognizer;
    /**
     * At most one pending timeout; arm replaces it and clearWatchdog removes it.
     */
    private Runnable watchdog;
    /**
     * Speak call to replay once the engine reports readiness; stopInternal clears it so a stopped
     * field is never spoken late.
     */
    private Runnable pendingSpeech;
    /**
     * Id of the utterance whose completion may advance the flow; nulling it makes late onDone or
     * onError calls no-ops.
     */
    private String activeUtterance;
    /**
     * Re-prompts used for the current field; start resets it and retry allows two.
     */
    private int retries = 0;
    /**
     * Raised by every stopInternal, so tokens captured by earlier callbacks stop matching and
     * those callbacks do nothing.
     */
    private long generation = 0L;
    /**
     * Keeps utterance ids unique within one generation, because a retry speaks again under the
     * same token.
     */
    private long utteranceSequence = 0L;
    private boolean alive = true;
    private boolean foreground = true;
    /**
     * True while the system permission dialog is open; that dialog pauses the activity, and this
     * flag keeps the pause from cancelling the request.
     */
    private boolean waitingPermission = false;
    private String currentPrompt = "";
    /**
     * Prompt saved for resuming the field once permission is granted.
     */
    private String permissionPrompt = "";

    /**
     * Registered on the Application, so it sees every activity and filters by identity with the
     * guided one.
     */
    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == SpeechGuide.this.activity) {
                foreground = true;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // While waiting for permission the pause is caused by the dialog, so work continues;
            // otherwise stopInternal cancels speech and listening.
            if (activity == SpeechGuide.this.activity && !waitingPermission) {
                foreground = false;
                stopInternal();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Stopping cancels even a pending permission request, because stopInternal clears
            // waitingPermission and a later result is then dropped.
            if (activity == SpeechGuide.this.activity) {
                foreground = false;
                stopInternal();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Destruction releases the engine and unregisters this callback through shutdown.
            if (activity == SpeechGuide.this.activity) {
                shutdown();
            }
        }
    };

    /**
     * Registers the lifecycle callback at once; shutdown, explicit or triggered by onDestroy,
     * removes it again.
     */
    public SpeechGuide(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    }

    /**
     * May be called from any thread; the work runs on the main thread.
     */
    public void startField(String spokenLabel) {
        onMain(() -> start(spokenLabel));
    }

    private void start(String spokenLabel) {
        if (!alive || !foreground || activity.isFinishing()) {
            return;
        }
        // Stopping first cancels the previous field and raises generation, so the speech below
        // captures the new token.
        stopInternal();
        // A null or blank label becomes empty and ends in a failure.
        currentPrompt = spokenLabel == null ? "" : spokenLabel.trim();
        retries = 0;
        if (currentPrompt.isEmpty()) {
            fail("Für dieses Feld fehlt die gesprochene Zählerbeschreibung.");
            return;
        }
        // Without permission the prompt is saved and the request shown; a grant re-enters start,
        // which then passes this check.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissionPrompt = currentPrompt;
            waitingPermission = true;
            listener.onStatus("Mikrofonzugriff für die Spracheingabe erlauben.");
            try {
                // If the request throws, fail's stopInternal also clears waitingPermission.
                activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO },
                        MICROPHONE_PERMISSION_REQUEST);
            } catch (RuntimeException exception) {
                fail("Die Mikrofonfreigabe konnte nicht geöffnet werden. Bitte den Wert eintippen.");
            }
            return;
        }
        // generation is read when the lambda runs, but speak runs it only after live(token) holds,
        // so it equals the token of this speech.
        speak(currentPrompt, () -> listen(generation));
    }

    /**
     * Returns true for this guide's request code so the caller stops dispatching; the actual
     * handling is posted to the main thread.
     */
    public boolean onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        if (requestCode != MICROPHONE_PERMISSION_REQUEST) {
            return false;
        }
        onMain(() -> {
            // A stop in the meantime cleared waitingPermission, so the result belongs to a
            // cancelled field and is ignored.
            if (!waitingPermission || !alive) {
                return;
            }
            // The prompt is copied before the fields are cleared, because start calls stopInternal
            // again.
            String prompt = permissionPrompt;
            waitingPermission = false;
            permissionPrompt = "";
            if (!foreground || activity.isFinishing()) {
                return;
            }
            // An empty result array, as for a cancelled dialog, counts as denied.
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                start(prompt);
            } else {
                fail("Ohne Mikrofonfreigabe bleibt die manuelle Eingabe möglich. "
                        + "Für einen neuen Versuch bitte erneut auf das Mikrofon tippen.");
            }
        });
        return true;
    }

    /**
     * Speaks a message outside the field flow; next runs 250 ms after the utterance ends, and a
     * null next becomes a no-op.
     */
    public void sayThen(String message, Runnable next) {
        onMain(() -> {
            if (!alive || !foreground) {
                return;
            }
            stopInternal();
            speak(message, next == null ? () -> { } : next);
        });
    }

    /**
     * Cancels everything without notifying the listener.
     */
    public void stop() {
        onMain(this::stopInternal);
    }

    /**
     * Idempotent through alive; after it, no callback reaches the listener.
     */
    public void shutdown() {
        onMain(() -> {
            if (!alive) {
                return;
            }
            stopInternal();
            alive = false;
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
            if (tts != null) {
                try {
                    tts.shutdown();
                } catch (RuntimeException ignored) {
                }
                tts = null;
            }
            // Removes every posted task, including delayed next steps and watchdogs; engine
            // callbacks that arrive later are stopped by the alive and live checks.
            main.removeCallbacksAndMessages(null);
        });
    }

    /**
     * Raising generation invalidates every outstanding token. alive, foreground and retries are
     * left unchanged, and no listener call is made. Only the current speech is stopped; the engine
     * stays for reuse.
     */
    private void stopInternal() {
        generation++;
        waitingPermission = false;
        permissionPrompt = "";
        pendingSpeech = null;
        activeUtterance = null;
        clearWatchdog();
        destroyRecognizer();
        if (tts != null) {
            try {
                tts.stop();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Runs synchronously when already on the main thread, so state changes are visible to the
     * caller immediately.
     */
    private void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            main.post(task);
        }
    }

    /**
     * The token match is what separates current callbacks from ones left over from a cancelled
     * field.
     */
    private boolean live(long token) {
        return alive && foreground && !activity.isFinishing() && token == generation;
    }

    private void clearWatchdog() {
        if (watchdog != null) {
            main.removeCallbacks(watchdog);
            watchdog = null;
        }
    }

    /**
     * The timeout runs only if the token is still live when it fires.
     */
    private void arm(long token, long timeoutMillis, Runnable timeout) {
        clearWatchdog();
        watchdog = () -> {
            if (live(token)) {
                timeout.run();
            }
        };
        main.postDelayed(watchdog, timeoutMillis);
    }

    /**
     * Stops first so that no callback of the failed attempt follows the failure report; after
     * shutdown the failure is not reported.
     */
    private void fail(String message) {
        stopInternal();
        if (!alive) {
            return;
        }
        listener.onFailure(message);
    }

    /**
     * Handles three cases: no engine yet, engine still initializing, and ready.
     */
    private void speak(String message, Runnable next) {
        long token = generation;
        if (!live(token)) {
            return;
        }
        // Closes the microphone before speaking, which matters on the retry path.
        destroyRecognizer();
        if (ttsState < 0) {
            fail("Eine deutsche Sprachausgabe ist nicht verfügbar. Bitte in Android eine deutsche "
                    + "TTS-Stimme installieren; bis dahin den Wert eintippen.");
            return;
        }
        // First use: the request is stored for replay, and a 15 s watchdog covers an engine that
        // never reports back.
        if (tts == null) {
            pendingSpeech = () -> speak(message, next);
            listener.onStatus("Deutsche Sprachausgabe wird vorbereitet …");
            arm(token, 15_000L, () -> fail(
                    "Die Sprachausgabe reagiert nicht. Bitte erneut versuchen oder manuell eingeben."));
            try {
                // The init callback is posted to the main thread so initialized changes state on
                // the same thread as everything else.
                tts = new TextToSpeech(activity.getApplicationContext(),
                        status -> main.post(() -> initialized(status)));
            } catch (RuntimeException exception) {
                // A constructor failure marks the engine unusable for all later fields.
                ttsState = -1;
                fail("Die Sprachausgabe konnte nicht gestartet werden. Manuelle Eingabe bleibt möglich.");
            }
            return;
        }
        // Engine created but not ready: this newest request replaces any earlier pending one and
        // the watchdog is re-armed.
        if (ttsState == 0) {
            pendingSpeech = () -> speak(message, next);
            arm(token, 15_000L, () -> fail(
                    "Die Sprachausgabe reagiert nicht. Bitte manuell eingeben."));
            return;
        }
        // Removes the init watchdog before the speech watchdog is armed below.
        clearWatchdog();
        // For token 5 and the third utterance the id is "field-5-3".
        String id = "field-" + token + "-" + (++utteranceSequence);
        activeUtterance = id;
        // Progress callbacks come from the engine, hence each one posts to the main thread before
        // touching state.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                main.post(() -> {
                    // Proceeds only if the field is current, the id is this utterance's, and
                    // stopInternal has not cleared it.
                    if (!live(token) || !id.equals(utteranceId) || !id.equals(activeUtterance)) {
                        return;
                    }
                    activeUtterance = null;
                    clearWatchdog();
                    // Short pause between speaker output and opening the microphone.
                    main.postDelayed(() -> {
                        if (live(token)) {
                            next.run();
                        }
                    }, 250L);
                });
            }

            @Override
            public void onError(String utteranceId) {
                main.post(() -> {
                    if (live(token) && id.equals(utteranceId) && id.equals(activeUtterance)) {
                        fail("Die Sprachausgabe wurde unterbrochen. Bitte das Feld erneut starten "
                                + "oder den Wert eintippen.");
                    }
                });
            }
        });
        listener.onStatus(message);
        // 45 s bounds the whole utterance.
        arm(token, 45_000L, () -> fail(
                "Die Sprachausgabe hat nicht geantwortet. Bitte erneut versuchen oder manuell eingeben."));
        try {
            // QUEUE_FLUSH drops anything still queued; an ERROR return is treated like an
            // exception.
            int response = tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, id);
            if (response == TextToSpeech.ERROR) {
                fail("Die Sprachausgabe ist nicht bereit. Bitte den Wert eintippen.");
            }
        } catch (RuntimeException exception) {
            fail("Die Sprachausgabe konnte nicht gestartet werden. Bitte den Wert eintippen.");
        }
    }

    /**
     * Runs on the main thread after the engine reports its init status.
     */
    private void initialized(int status) {
        if (!alive) {
            return;
        }
        // A failure is reported only if a field is waiting; otherwise the -1 state surfaces on the
        // next speak.
        if (status != TextToSpeech.SUCCESS || tts == null) {
            ttsState = -1;
            if (pendingSpeech != null) {
                fail("Keine Sprachausgabe verfügbar. Bitte eine deutsche TTS-Stimme in Android einrichten.");
            }
            return;
        }
        try {
            int language = tts.setLanguage(Locale.GERMANY);
            if (language == TextToSpeech.LANG_MISSING_DATA
                    || language == TextToSpeech.LANG_NOT_SUPPORTED) {
                ttsState = -1;
                if (pendingSpeech != null) {
                    fail("Die deutsche Stimme fehlt. Bitte in Android die deutsche Sprachausgabe installieren.");
                }
                return;
            }
            Set<Voice> voices = tts.getVoices();
            if (voices != null) {
                Voice local = null;
                // Prefers a voice that needs no network. The first German voice found is kept
                // unless a de-DE one comes later: de-AT followed by de-DE picks de-DE, while de-DE
                // followed by de-CH keeps de-DE.
                for (Voice voice : voices) {
                    if (!"de".equals(voice.getLocale().getLanguage())
                            || voice.isNetworkConnectionRequired()) {
                        continue;
                    }
                    if (local == null
                            || ("DE".equals(voice.getLocale().getCountry())
                            && !"DE".equals(local.getLocale().getCountry()))) {
                        local = voice;
                    }
                }
                // Without a match, the voice chosen by setLanguage stays.
                if (local != null) {
                    tts.setVoice(local);
                }
            }
            // Slightly slower than the normal rate of 1.0.
            tts.setSpeechRate(0.92f);
            ttsState = 1;
        } catch (RuntimeException exception) {
            ttsState = -1;
            if (pendingSpeech != null) {
                fail("Die deutsche Sprachausgabe konnte nicht eingerichtet werden.");
            }
            return;
        }
        // Only a speak from the current generation can still be pending, since stopInternal clears
        // it; in the background it is dropped.
        Runnable next = pendingSpeech;
        pendingSpeech = null;
        if (next != null && foreground) {
            next.run();
        }
    }

    /**
     * Opens one recognition session whose callbacks act only while both the token and this session
     * are current.
     */
    private void listen(long token) {
        if (!live(token)) {
            return;
        }
        destroyRecognizer();
        try {
            // Prefers the on-device recognizer on Android 12 and later, and falls back to the
            // default recognizer if that is unavailable or fails.
            boolean offline = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity);
            if (offline) {
                try {
                    recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
                } catch (RuntimeException exception) {
                    recognizer = null;
                }
            }
            if (recognizer == null) {
                if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
                    fail("Auf diesem Gerät ist keine Spracherkennung eingerichtet. Bitte die Android-"
                            + "Spracherkennung installieren oder den Wert eintippen.");
                    return;
                }
                recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            }
            // Captured so callbacks of a destroyed session, now no longer the field value, are
            // ignored.
            SpeechRecognizer session = recognizer;
            session.setRecognitionListener(new RecognitionListener() {
                private boolean current() {
                    return live(token) && recognizer == session;
                }

                @Override
                public void onReadyForSpeech(Bundle params) {
                    if (current()) {
                        listener.onStatus("Jetzt nur den Zahlenwert sprechen …");
                    }
                }

                @Override
                public void onBeginningOfSpeech() {
                    if (current()) {
                        listener.onStatus("Ich höre zu …");
                    }
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                }

                @Override
                public void onEndOfSpeech() {
                    if (current()) {
                        listener.onStatus("Zahlenwert wird geprüft …");
                    }
                }

                @Override
                public void onError(int error) {
                    if (!current()) {
                        return;
                    }
                    clearWatchdog();
                    destroyRecognizer();
                    // Hearing nothing usable leads to a re-prompt; every other error ends the
                    // field.
                    if (error == SpeechRecognizer.ERROR_NO_MATCH
                            || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        retry(token, "Ich habe keinen eindeutigen Zahlenwert verstanden.");
                    } else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        fail("Die Mikrofonfreigabe fehlt. Bitte in Android den Mikrofonzugriff "
                                + "erlauben oder den Wert eintippen.");
                    } else if (error == SpeechRecognizer.ERROR_NETWORK
                            || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                            || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                            || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED) {
                        fail("Die deutsche Spracherkennung ist derzeit nicht verfügbar. Bitte das "
                                + "deutsche Sprachpaket in Android prüfen oder den Wert eintippen.");
                    } else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                        fail("Das Mikrofon oder die Spracherkennung ist gerade belegt. Bitte erneut versuchen.");
                    } else {
                        fail("Die Spracherkennung wurde beendet. Bitte erneut auf das Mikrofon "
                                + "tippen oder den Wert eintippen.");
                    }
                }

                @Override
                public void onResults(Bundle results) {
                    if (!current()) {
                        return;
                    }
                    clearWatchdog();
                    destroyRecognizer();
                    // Only the first alternative is used, matching EXTRA_MAX_RESULTS 1.
                    ArrayList<String> texts = results == null
                            ? null
                            : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (texts == null || texts.isEmpty()) {
                        retry(token, "Ich habe keinen Zahlenwert verstanden.");
                        return;
                    }
                    // The cancel word anywhere in the text wins over parsing.
                    if (isCancel(texts.get(0))) {
                        stopInternal();
                        listener.onCancelRequested();
                        return;
                    }
                    String value;
                    try {
                        // A parse that throws IllegalArgumentException, such as for a whole
                        // sentence, leads to a re-prompt.
                        value = GermanSpokenNumber.parse(texts.get(0));
                    } catch (IllegalArgumentException exception) {
                        retry(token, "Bitte nur den Zahlenwert sprechen, ohne einen Satz.");
                        return;
                    }
                    if (live(token)) {
                        // If value is 12.5, the status shows 12,5.
                        listener.onStatus("Erkannt: " + value.replace('.', ','));
                        listener.onNumber(value, GermanSpokenNumber.toWords(value));
                    }
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                    if (!current()) {
                        return;
                    }
                    ArrayList<String> texts = partialResults == null
                            ? null
                            : partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Partial results let a spoken cancel act before speech ends.
                    if (texts != null && !texts.isEmpty() && isCancel(texts.get(0))) {
                        stopInternal();
                        listener.onCancelRequested();
                    }
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                }
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "de-DE");
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // A silence of 1.8 s is requested as the end of input.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1_800L);
            listener.onStatus("Mikrofon wird geöffnet …");
            // 20 s without a result counts as a retry, not a failure.
            arm(token, 20_000L, () -> {
                destroyRecognizer();
                retry(token, "Ich habe keinen Zahlenwert erhalten.");
            });
            session.startListening(intent);
        } catch (SecurityException exception) {
            fail("Android hat den Mikrofonzugriff verweigert. Bitte den Wert eintippen.");
        } catch (RuntimeException exception) {
            fail("Die Spracherkennung konnte nicht geöffnet werden. "
                    + "Bitte erneut versuchen oder manuell eingeben.");
        }
    }

    /**
     * Matches "abbruch" in any case as a standalone word, with no letter or digit on either side:
     * "Abbruch bitte" matches, "Abbruchkante" does not.
     */
    static boolean isCancel(String candidate) {
        return candidate != null
                && Pattern.compile("(?iu)(?<![\\p{L}\\p{N}])abbruch(?![\\p{L}\\p{N}])")
                .matcher(candidate)
                .find();
    }

    /**
     * retries grows 0→1→2 across re-prompts; at 2 the field fails, so a field gets at most three
     * listen attempts.
     */
    private void retry(long token, String reason) {
        if (!live(token)) {
            return;
        }
        if (retries >= 2) {
            fail(reason + " Bitte erneut auf das Mikrofon tippen oder den Wert eintippen.");
            return;
        }
        retries++;
        speak(reason + " " + currentPrompt, () -> listen(token));
    }

    /**
     * Clearing the field first makes this session's later callbacks fail the recognizer == session
     * check; cancel and destroy are guarded separately so one throwing does not skip the other.
     */
    private void destroyRecognizer() {
        SpeechRecognizer session = recognizer;
        recognizer = null;
        if (session != null) {
            try {
                session.cancel();
            } catch (RuntimeException ignored) {
            }
            try {
                session.destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
