/*
 * Drives MainActivity under Robolectric from the page's side of the bridge. The constructor
 * launches the activity and runs one step. post and postMessage hand JSON to the androidBridge
 * handler. Each step runs at most one main-looper task, then reads the WebView's last evaluated
 * script and parses it into received when it is a fromNative message. await, call, listen and pump
 * advance the app only through step, so messages are collected only while one of them runs.
 * received keeps every message in arrival order for messages and await to search.
 */
package fr.welrotra.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page's side of Capacitor's bridge under Robolectric: launches MainActivity, posts calls to
 * the `androidBridge` object as the page's bridge script does, and collects every
 * `window.Capacitor.fromNative(...)` message that the app sends back.
 */
public class Page {
    /**
     * Prefix of every script the app evaluates to answer the page; step strips it and the closing
     * parenthesis to get the JSON text.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    /** Every answer and event that came back, in order. */
    public final List<JSONObject> received = new ArrayList<>();
    /**
     * Last script seen by step, held so the same evaluation is not collected twice.
     */
    private String lastScript;
    /**
     * Ids handed out by post are "1000", "1001" and so on, unique within one Page.
     */
    private int nextCallbackId = 1000;

    public Page(Intent launchIntent) {
        // FileProvider keeps its roots in a static cache; each Robolectric test has a new cache dir.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // setup() takes the activity through creation to a resumed, visible state before the
        // WebView is read from the bridge.
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // A zero-length pump still runs one step, so startup work already queued on the main
        // looper begins before the constructor returns.
        pump(0);
    }

    /**
     * The host's part of the device: a granted Bluetooth permission, an enrolled authenticator, a
     * proximity wake lock, and a media player that plays the app's own raw sounds.
     */
    public static void playTheDevice() throws Exception {
        // These are application-wide shadows, so this must run before a Page is built for the app
        // to see them at launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        // Each of the app's raw sounds is a playable media file lasting as long as its resource
        // (8 kHz, 16-bit mono: 16 bytes a millisecond).
        for (Field sound : R.raw.class.getFields()) {
            // Each static field of R.raw holds a resource id, read with a null receiver.
            int id = sound.getInt(null);
            try (InputStream file = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
                // MediaInfo's second argument is a zero preparation delay, so preparing completes
                // at once; a 16,000-byte resource gives a 1,000 ms player.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://fr.welrotra.app/" + id),
                    new ShadowMediaPlayer.MediaInfo(file.readAllBytes().length / 16, 0));
            }
        }
    }

    public ShadowWebView shadowWebView() {
        return shadowOf(webView);
    }

    /** Posts one message exactly as the page sends it. */
    public void postMessage(String json) {
        ((MessageHandler) shadowWebView().getJavascriptInterface("androidBridge")).postMessage(json);
    }

    /** Posts a plugin call and returns its callback id. */
    public String post(String pluginId, String methodName, String options) {
        // The id is built before the increment takes effect, so the first call gets "1000".
        String callbackId = String.valueOf(nextCallbackId++);
        // Built by concatenation: options must already be JSON object text, and pluginId and
        // methodName must hold no quotes or backslashes.
        postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId +
            "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** Posts a plugin call and waits for its answer. */
    public JSONObject call(String pluginId, String methodName, String options) {
        // Ten seconds of real time; the answer may be a rejection carrying an error object rather
        // than data.
        JSONObject answer = await(post(pluginId, methodName, options), 10_000);
        if (answer == null) throw new AssertionError("No answer from " + pluginId + "." + methodName);
        return answer;
    }

    /** Adds a listener as the page's addListener does; its events come back under the returned id. */
    public String listen(String pluginId, String eventName) {
        // The listener's events carry this call's id, so read them with messages; await would
        // return only the first one.
        String callbackId = post(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
        // Gives the registration time to finish before the caller changes anything that would
        // raise an event.
        pump(100);
        return callbackId;
    }

    /** Runs the app until a message for callbackId arrives, or timeoutMs pass (then null). */
    public JSONObject await(String callbackId, long timeoutMs) {
        // Measured in wall-clock time, not Robolectric's clock, so shadow clock advances do not
        // shorten the wait.
        long deadline = System.currentTimeMillis() + timeoutMs;
        // seen persists across steps, so each received message is checked once even though the
        // outer loop repeats.
        for (int seen = 0; ; ) {
            for (; seen < received.size(); seen++) {
                if (callbackId.equals(received.get(seen).optString("callbackId"))) return received.get(seen);
            }
            // The deadline is checked after the scan, so a message that has already arrived is
            // returned even with a zero timeout.
            if (System.currentTimeMillis() > deadline) return null;
            step();
        }
    }

    /** The error code of a rejected call's answer. */
    public static String errorCode(JSONObject answer) throws Exception {
        // Throws JSONException when the answer has no error object, that is, when the call
        // succeeded.
        return answer.getJSONObject("error").getString("code");
    }

    /** The messages that came back for one callback id, such as a listener's events. */
    public List<JSONObject> messages(String callbackId) {
        // A fresh list on each call, in arrival order, so the last element is the latest event.
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : received) {
            if (callbackId.equals(message.optString("callbackId"))) found.add(message);
        }
        return found;
    }

    /** Runs the app for about ms milliseconds of real time, collecting what comes back. */
    public void pump(long ms) {
        long deadline = System.currentTimeMillis() + ms;
        // do-while: at least one step runs even when ms is zero or negative.
        do step(); while (System.currentTimeMillis() < deadline);
    }

    private void step() {
        // Runs tasks one at a time so a message is read after every task that could have sent one.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        if (main.isIdle()) {
            try {
                // When nothing is queued, real time is allowed to pass so the polling loops do not
                // spin at full speed.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag the sleep cleared, so callers further up can still
                // see it.
                Thread.currentThread().interrupt();
            }
        } else {
            main.runOneTask();
        }
        String script = shadowWebView().getLastEvaluatedJavascript();
        // Compared by reference: two identical events are still two scripts.
        if (script != lastScript && script != null && script.startsWith(FROM_NATIVE)) {
            try {
                // "window.Capacitor.fromNative({...})" becomes "{...}"; the last character dropped
                // is expected to be the closing parenthesis.
                received.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            } catch (Exception e) {
                throw new AssertionError("Unreadable message: " + script, e);
            }
        }
        // Updated even when the script was skipped, so the comparison above always sees the
        // previous step's value.
        lastScript = script;
    }
}
