/*
 * Drives a call's audio session for a Capacitor web layer, and each reply carries the active route
 * plus the routes that can be chosen. start asks for the Bluetooth permission when needed,
 * switches the audio system to communication mode, takes transient focus, watches output devices
 * and routes the voice. stop undoes all of that and resets the route fields. applyRoute is the
 * shared step: it turns requestedRoute into an output, stores activeRoute, holds a proximity wake
 * lock while the voice goes to the phone's earpiece and emits routeChanged. Most work hops to the
 * UI thread, and the started flag gates routing.
 */
package fr.welrotra.app;

import android.Manifest;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;

/**
 * The "bluetooth" alias maps to BLUETOOTH_CONNECT, and start, findDevice and bluetoothAvailable
 * all read its state through that alias.
 */
@CapacitorPlugin(
        name = "CallAudio",
        permissions = @Permission(
                alias = "bluetooth",
                strings = { Manifest.permission.BLUETOOTH_CONNECT }
        )
)
public class CallAudioPlugin extends Plugin {
    // Route names exchanged with JavaScript; auto is only ever a request and is never stored as
    // activeRoute.
    private static final String ROUTE_EARPIECE = "earpiece";
    private static final String ROUTE_SPEAKER = "speaker";
    private static final String ROUTE_BLUETOOTH = "bluetooth";
    private static final String ROUTE_AUTO = "auto";

    // The names playSound accepts; any other string is rejected.
    private static final String SOUND_CONNECTING = "connecting";
    private static final String SOUND_TOOLS = "tools";
    private static final String SOUND_FAILED = "failed";
    private static final String SOUND_ENDED = "ended";

    // 31 * 60 * 1000 = 1,860,000 ms, so the proximity lock times out by itself after 31 minutes.
    private static final long MAX_PROXIMITY_LOCK_MS = 31L * 60L * 1000L;

    private AudioManager audioManager;
    private PowerManager.WakeLock proximityWakeLock;
    private AudioFocusRequest audioFocusRequest;
    private AudioDeviceCallback deviceCallback;
    private MediaPlayer soundPlayer;
    // Set on the UI thread when start succeeds and cleared by stop or a focus denial; applyRoute
    // and the device callback skip routing while it is false.
    private boolean started = false;
    // What JavaScript asked for, always one of the four route names after sanitizeRoute;
    // activeRoute is what applyRoute actually obtained.
    private String requestedRoute = ROUTE_AUTO;
    private String activeRoute = ROUTE_EARPIECE;

    @Override
    public void load() {
        // Can be null, so startInternal and most helpers check it before use.
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // The runtime prompt exists only from Android 12 (API S); older versions and an already
        // decided state go straight to startInternal, so a denied permission still starts the
        // call, just without Bluetooth.
        PermissionState bluetoothState = getPermissionState("bluetooth");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (bluetoothState == PermissionState.PROMPT
                || bluetoothState == PermissionState.PROMPT_WITH_RATIONALE)) {
            // Capacitor keeps the call and hands it to afterBluetoothPermission once the user
            // answers, whatever the answer.
            requestPermissionForAlias("bluetooth", call, "afterBluetoothPermission");
            return;
        }
        startInternal(call);
    }

    @PermissionCallback
    private void afterBluetoothPermission(PluginCall call) {
        startInternal(call);
    }

    @PluginMethod
    public void setRoute(PluginCall call) {
        // started is read here, before the UI hop; applyRoute checks it again inside the hop.
        if (!started || audioManager == null) {
            call.reject("Aucun appel audio n'est actif.", "CALL_INACTIVE");
            return;
        }
        // Unknown or missing values become auto, e.g. "headset" gives auto.
        requestedRoute = sanitizeRoute(call.getString("route", ROUTE_AUTO));
        // Routing and the reply share one UI-thread task, so the resolved state already reflects
        // the new route.
        getActivity().runOnUiThread(() -> {
            applyRoute();
            call.resolve(state());
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        call.resolve(state());
    }

    @PluginMethod
    public void playSound(PluginCall call) {
        String soundName = call.getString("sound", "");
        int resourceId;
        float volume;
        int audioUsage;
        boolean loop;
        // Each sound fixes its own level, usage and looping: the two signalling tones loop quietly
        // until stopSound, stop or another playSound, while failed and ended play once at full
        // volume as media.
        switch (soundName) {
            case SOUND_CONNECTING:
                resourceId = ShareResourceIds.callConnectingSoundId;
                volume = 0.72f;
                audioUsage = AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING;
                loop = true;
                break;
            case SOUND_TOOLS:
                resourceId = ShareResourceIds.callToolsSoundId;
                volume = 0.46f;
                audioUsage = AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING;
                loop = true;
                break;
            case SOUND_FAILED:
                resourceId = ShareResourceIds.callFailedSoundId;
                volume = 1f;
                audioUsage = AudioAttributes.USAGE_MEDIA;
                loop = false;
                break;
            case SOUND_ENDED:
                resourceId = ShareResourceIds.callEndedSoundId;
                volume = 1f;
                audioUsage = AudioAttributes.USAGE_MEDIA;
                loop = false;
                break;
            default:
                call.reject("Son d'appel inconnu.", "UNKNOWN_CALL_SOUND");
                return;
        }

        getActivity().runOnUiThread(() -> {
            // Only one sound plays at a time, because a new request first releases the previous
            // player.
            stopSoundInternal();
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(audioUsage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Without an audio manager a session id of 0 is passed; otherwise a fresh session is
            // generated for this player.
            int sessionId = audioManager == null
                    ? 0
                    : audioManager.generateAudioSessionId();
            MediaPlayer player =
                    MediaPlayer.create(getContext(), resourceId, attributes, sessionId);
            if (player == null) {
                call.reject("Le son d'appel est illisible.", "CALL_SOUND_UNAVAILABLE");
                return;
            }
            // Stored before playback starts so stopSoundInternal can release it later.
            soundPlayer = player;
            player.setLooping(loop);
            player.setVolume(volume, volume);
            // The field is cleared only if it still points at this player, so a newer sound
            // started meanwhile is not forgotten; a non-looping sound is released here when it
            // ends.
            player.setOnCompletionListener(completedPlayer -> {
                if (soundPlayer == completedPlayer) {
                    soundPlayer = null;
                }
                completedPlayer.release();
            });
            // Returning true marks the error as handled, so the completion listener does not also
            // run and release the player a second time.
            player.setOnErrorListener((failedPlayer, what, extra) -> {
                if (soundPlayer == failedPlayer) {
                    soundPlayer = null;
                }
                failedPlayer.release();
                return true;
            });
            player.start();
            call.resolve();
        });
    }

    @PluginMethod
    public void stopSound(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            stopSoundInternal();
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            stopInternal();
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Activity teardown runs the same cleanup as stop, but directly on the calling thread.
        stopInternal();
    }

    private void startInternal(PluginCall call) {
        if (audioManager == null) {
            call.reject("Service audio Android indisponible.", "AUDIO_UNAVAILABLE");
            return;
        }
        // The route is saved before the UI hop so the first applyRoute uses it.
        requestedRoute = sanitizeRoute(call.getString("route", ROUTE_AUTO));
        getActivity().runOnUiThread(() -> {
            // Set before focus and routing because applyRoute returns early while started is
            // false.
            started = true;
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // On denial the steps already done are undone and the stored focus request is dropped,
            // leaving the fields as if start never ran.
            if (!requestAudioFocus()) {
                started = false;
                abandonAudioFocus();
                audioManager.setMode(AudioManager.MODE_NORMAL);
                call.reject(
                        "Une autre application utilise déjà l'audio de communication.",
                        "AUDIO_FOCUS_DENIED"
                );
                return;
            }
            // Device watching begins only after focus is granted; registerDeviceCallback ignores
            // repeat calls, so a second start keeps a single callback.
            registerDeviceCallback();
            applyRoute();
            call.resolve(state());
        });
    }

    private void stopInternal() {
        // The sound player is released even when the audio manager is missing.
        stopSoundInternal();
        if (audioManager == null) return;
        started = false;
        unregisterDeviceCallback();
        releaseProximityLock();
        // From Android 12 routing goes through one communication device, so clearing it is enough;
        // older versions undo the SCO and speakerphone flags set by applyRoute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice();
        } else {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(false);
        }
        abandonAudioFocus();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        // Resetting here makes getState after stop report earpiece with no request pending.
        requestedRoute = ROUTE_AUTO;
        activeRoute = ROUTE_EARPIECE;
    }

    private void stopSoundInternal() {
        // The field is cleared before stopping, so later calls never see this player once it is
        // released.
        MediaPlayer player = soundPlayer;
        soundPlayer = null;
        if (player == null) return;
        try {
            if (player.isPlaying()) player.stop();
        } catch (IllegalStateException ignored) {
            // Le lecteur peut déjà être dans un état où stop() n'est pas permis.
        }
        player.release();
    }

    private JSObject state() {
        // Earpiece and speaker are always offered, even when no such output is listed; Bluetooth
        // appears only when bluetoothAvailable allows it.
        JSONArray available = new JSArray();
        available.put(ROUTE_EARPIECE);
        available.put(ROUTE_SPEAKER);
        if (bluetoothAvailable()) {
            available.put(ROUTE_BLUETOOTH);
        }
        JSObject ret = new JSObject();
        ret.put("route", activeRoute);
        ret.put("available", available);
        return ret;
    }

    private String sanitizeRoute(String route) {
        return ROUTE_EARPIECE.equals(route)
                || ROUTE_SPEAKER.equals(route)
                || ROUTE_BLUETOOTH.equals(route) ? route : ROUTE_AUTO;
    }

    private void applyRoute() {
        if (!started || audioManager == null) return;
        // Auto is resolved into a local only, so requestedRoute keeps auto and later device
        // changes resolve it again.
        String route = requestedRoute;
        if (ROUTE_AUTO.equals(route)) {
            if (findDevice(ROUTE_BLUETOOTH) != null) {
                route = ROUTE_BLUETOOTH;
            } else {
                // Auto prefers Bluetooth, then earpiece if a wired or USB output or an
                // earpiece-classed device exists, else speaker. Example: no Bluetooth and a wired
                // headset plugged in gives earpiece.
                route = findWiredDevice() != null || findDevice(ROUTE_EARPIECE) != null
                        ? ROUTE_EARPIECE
                        : ROUTE_SPEAKER;
            }
        }

        boolean proximityProtected = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // classify files every type that is not Bluetooth or the built-in speaker under
            // earpiece, so findDevice("earpiece") returns the first such output in getDevices
            // order, which may be a wired headset or the built-in earpiece.
            AudioDeviceInfo selectedDevice = findDevice(route);
            if (selectedDevice == null && ROUTE_EARPIECE.equals(route)) {
                selectedDevice = findWiredDevice();
            }
            // Any route still without a device falls back to the built-in speaker.
            if (selectedDevice == null) selectedDevice = findDevice(ROUTE_SPEAKER);
            // A missing speaker and a refused setCommunicationDevice both leave activeRoute
            // reporting speaker.
            if (selectedDevice == null || !audioManager.setCommunicationDevice(selectedDevice)) {
                activeRoute = ROUTE_SPEAKER;
            } else {
                activeRoute = classify(selectedDevice);
                // activeRoute comes from the device actually chosen, so a Bluetooth request with
                // no Bluetooth output reports speaker. The screen-off lock is taken only for the
                // built-in earpiece, not for a wired headset classed as earpiece.
                proximityProtected = selectedDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            }
        } else {
            // Before Android 12 routing toggles the SCO and speakerphone flags instead of
            // selecting a device.
            if (ROUTE_BLUETOOTH.equals(route) && bluetoothAvailable()) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                audioManager.setSpeakerphoneOn(false);
                activeRoute = ROUTE_BLUETOOTH;
            } else {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                // Speakerphone is on only for an explicit or resolved speaker route; every other
                // non-Bluetooth route reports earpiece.
                audioManager.setSpeakerphoneOn(ROUTE_SPEAKER.equals(route));
                activeRoute = ROUTE_SPEAKER.equals(route) ? ROUTE_SPEAKER : ROUTE_EARPIECE;
                // The lock is taken for the earpiece unless a wired headset is reported.
                proximityProtected =
                        ROUTE_EARPIECE.equals(activeRoute)
                        && !audioManager.isWiredHeadsetOn();
            }
        }
        // Runs on every routing pass, so moving off the earpiece drops the lock at once.
        updateProximityLock(proximityProtected);
        // With retain set, Capacitor keeps the event for delivery if no listener is registered
        // yet.
        notifyListeners("routeChanged", state(), true);
    }

    private AudioDeviceInfo findDevice(String route) {
        if (audioManager == null) return null;
        // Without BLUETOOTH_CONNECT on Android 12+ no Bluetooth device is returned, so auto never
        // picks Bluetooth and state() leaves it out.
        if (ROUTE_BLUETOOTH.equals(route)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && getPermissionState("bluetooth") != PermissionState.GRANTED) {
            return null;
        }
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (route.equals(classify(device))) return device;
        }
        return null;
    }

    private AudioDeviceInfo findWiredDevice() {
        if (audioManager == null) return null;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            // USB devices count as wired, so a USB audio output alone also makes auto choose
            // earpiece.
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET
                    || type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                return device;
            }
        }
        return null;
    }

    private String classify(AudioDeviceInfo device) {
        int type = device.getType();
        // The BLE types exist only from API S, hence the version guard; hearing aids and A2DP
        // outputs are grouped with Bluetooth.
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_HEARING_AID
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || type == AudioDeviceInfo.TYPE_BLE_SPEAKER))) {
            return ROUTE_BLUETOOTH;
        }
        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return ROUTE_SPEAKER;
        // Every other type, including wired and USB outputs, is treated as earpiece.
        return ROUTE_EARPIECE;
    }

    private boolean bluetoothAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && getPermissionState("bluetooth") != PermissionState.GRANTED) {
            return false;
        }
        if (findDevice(ROUTE_BLUETOOTH) != null) return true;
        // Before Android 12, SCO can be usable without a listed Bluetooth output, which the
        // off-call check covers.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && audioManager != null
                && audioManager.isBluetoothScoAvailableOffCall();
    }

    private void registerDeviceCallback() {
        // The guard keeps a single registration across repeated start calls.
        if (deviceCallback != null) return;
        deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                // Added devices re-route only under auto, so a manual choice stays put. applyRoute
                // already emits routeChanged, so JavaScript can receive the event twice.
                if (started && ROUTE_AUTO.equals(requestedRoute)) applyRoute();
                notifyListeners("routeChanged", state(), true);
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                // Removals re-route whatever was requested, since the current output may be the
                // one that disappeared.
                if (started) applyRoute();
                notifyListeners("routeChanged", state(), true);
            }
        };
        audioManager.registerAudioDeviceCallback(deviceCallback, null);
    }

    private void unregisterDeviceCallback() {
        if (audioManager != null && deviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
        }
        // Cleared even when unregistering is skipped, so the next start registers afresh.
        deviceCallback = null;
    }

    private void updateProximityLock(boolean protectedRoute) {
        if (protectedRoute) {
            acquireProximityLock();
        } else {
            releaseProximityLock();
        }
    }

    private void acquireProximityLock() {
        // The lock is not reference counted and is checked with isHeld, so repeated routing passes
        // keep one hold and a single release frees it.
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) return;
        PowerManager powerManager =
                (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // Devices without the proximity wake lock level get no lock at all.
        if (powerManager == null
                || !powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            return;
        }
        proximityWakeLock = powerManager.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "Welrotra:AgentCallProximity"
        );
        proximityWakeLock.setReferenceCounted(false);
        // The timeout frees the lock after MAX_PROXIMITY_LOCK_MS even if stop never runs; the next
        // routing pass then finds it unheld and builds a new one.
        proximityWakeLock.acquire(MAX_PROXIMITY_LOCK_MS);
    }

    private void releaseProximityLock() {
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        // Dropped so the next acquire creates a fresh lock.
        proximityWakeLock = null;
    }

    private boolean requestAudioFocus() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // The listener forwards the raw focus-change code to JS unchanged. A start without stop in
        // between asks again with the held request, so the abandon in stop releases all focus.
        if (audioFocusRequest == null) audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusChange -> {
                    JSObject data = new JSObject();
                    data.put("focus", focusChange);
                    notifyListeners("audioFocusChanged", data, true);
                })
                .build();
        // Delayed gain is off, so the answer is either granted or a failure, and anything but
        // granted makes start reject.
        return audioManager.requestAudioFocus(audioFocusRequest)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        if (audioManager == null) return;
        if (audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
            audioFocusRequest = null;
        } else {
            // With no stored request, the legacy call abandons focus for a null listener.
            audioManager.abandonAudioFocus(null);
        }
    }
}
