/*
 * Checks CallAudio from the page's side: each test shapes the audio outputs through
 * ShadowAudioManager, posts calls through Page, and reads the answers, the routeChanged events,
 * the AudioManager mode, audio focus, the proximity wake lock and the MediaPlayers created.
 * Routing is tested both on explicit routes and on auto routing as outputs arrive and leave. The
 * sound test counts on Page.playTheDevice registering the raw sounds, since it compares each
 * player's duration with its resource size.
 */
package fr.welrotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CallAudioPluginTest {
    /**
     * Built once per class and reused by several tests.
     */
    private static final AudioDeviceInfo EARPIECE = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    private static final AudioDeviceInfo SPEAKER = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);

    @Test
    public void startAsksForBluetoothThenRoutesAndStopResets() throws Exception {
        // playTheDevice is not called here, so BLUETOOTH_CONNECT starts ungranted and start has to
        // ask for it.
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        // Without this level the proximity lock asserted below could not be expected to be held.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        ShadowAudioManager audio = audio(page);
        audio.setOutputDevices(List.of(EARPIECE, SPEAKER, device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)));

        // Posted rather than called, because the answer waits for the permission result delivered
        // below.
        String start = page.post("CallAudio", "start", "{}");
        page.pump(200);
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Grants first, then delivers the result as the system would, which lets the pending start
        // go on.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        JSONObject started = page.await(start, 5000).getJSONObject("data");
        // With a Bluetooth output available and no route asked, start is expected to choose
        // Bluetooth, listing outputs in the order earpiece, speaker, bluetooth.
        assertEquals("bluetooth", started.getString("route"));
        assertEquals("[\"earpiece\",\"speaker\",\"bluetooth\"]", started.getJSONArray("available").toString());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager(page).getMode());
        // Non-null means start asked for audio focus.
        assertNotNull(audio.getLastAudioFocusRequest());

        // An explicit earpiece route holds the proximity lock.
        assertEquals("earpiece", page.call("CallAudio", "setRoute", "{\"route\":\"earpiece\"}").getJSONObject("data").getString("route"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("earpiece", page.call("CallAudio", "getState", "{}").getJSONObject("data").getString("route"));

        // stop is expected to return the mode to normal and release the lock, while getState still
        // reports the last route.
        page.call("CallAudio", "stop", "{}");
        assertEquals(AudioManager.MODE_NORMAL, manager(page).getMode());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("earpiece", page.call("CallAudio", "getState", "{}").getJSONObject("data").getString("route"));
    }

    @Test
    public void autoRoutingPrefersBluetoothThenEarpieceOrWiredThenSpeaker() throws Exception {
        Page.playTheDevice();
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        // Listens before start so no routeChanged event is missed.
        String events = page.listen("CallAudio", "routeChanged");
        ShadowAudioManager audio = audio(page);
        audio.setOutputDevices(List.of(SPEAKER));
        assertEquals("speaker", page.call("CallAudio", "start", "{\"route\":\"auto\"}").getJSONObject("data").getString("route"));

        // The second argument makes the shadow notify registered device callbacks, which is what
        // raises the event.
        audio.addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET), true);
        page.pump(100);
        // A wired headset is reported under the route name "earpiece".
        assertEquals("earpiece", lastRoute(page, events));
        // A wired headset is no earpiece: the screen stays on.
        assertFalse(ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());

        // An A2DP device counts as Bluetooth for auto routing.
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        audio.addOutputDevice(headset, true);
        page.pump(100);
        assertEquals("bluetooth", lastRoute(page, events));
        audio.removeOutputDevice(headset, true);
        page.pump(100);
        // With the Bluetooth device gone the wired headset is still present, so the route goes
        // back to "earpiece".
        assertEquals("earpiece", lastRoute(page, events));
    }

    @Test
    public void anExplicitRouteIsKeptWhenADeviceArrivesAndReappliedWhenOneLeaves() throws Exception {
        Page.playTheDevice();
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        String events = page.listen("CallAudio", "routeChanged");
        ShadowAudioManager audio = audio(page);
        audio.setOutputDevices(List.of(EARPIECE, SPEAKER));
        page.call("CallAudio", "start", "{}");
        // An explicit route, unlike auto, is expected to hold when a better output arrives.
        assertEquals("earpiece", page.call("CallAudio", "setRoute", "{\"route\":\"earpiece\"}").getJSONObject("data").getString("route"));
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        audio.addOutputDevice(headset, true);
        page.pump(100);
        // The latest event still names the earpiece after the SCO headset arrives.
        assertEquals("earpiece", lastRoute(page, events));

        assertEquals("bluetooth", page.call("CallAudio", "setRoute", "{\"route\":\"bluetooth\"}").getJSONObject("data").getString("route"));
        audio.removeOutputDevice(headset, true);
        page.pump(100);
        // The requested Bluetooth device is gone: the route falls back to the speaker.
        assertEquals("speaker", lastRoute(page, events));
    }

    @Test
    public void setRouteNeedsACallAndDeniedFocusRollsBack() throws Exception {
        Page.playTheDevice();
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        assertEquals("CALL_INACTIVE", Page.errorCode(page.call("CallAudio", "setRoute", "{\"route\":\"speaker\"}")));
        // Only the next focus request is refused; the plugin's start is that request.
        audio(page).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals("AUDIO_FOCUS_DENIED", Page.errorCode(page.call("CallAudio", "start", "{}")));
        // A refused focus must undo the mode change, leaving the call inactive as the next
        // setRoute shows.
        assertEquals(AudioManager.MODE_NORMAL, manager(page).getMode());
        assertEquals("CALL_INACTIVE", Page.errorCode(page.call("CallAudio", "setRoute", "{\"route\":\"speaker\"}")));
    }

    @Test
    public void playsTheFourCallSounds() throws Exception {
        Page.playTheDevice();
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the app creates, so the last in the list is the one playing
        // now.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        String[] sounds = {"connecting", "tools", "failed", "ended"};
        int[] resources = {R.raw.call_connecting, R.raw.call_tools, R.raw.call_failed, R.raw.call_ended};
        // connecting and tools loop; failed and ended play once.
        boolean[] loops = {true, true, false, false};
        for (int i = 0; i < sounds.length; i++) {
            // The sound name is the assertion message, so a failure names the sound at fault.
            assertTrue(sounds[i], page.call("CallAudio", "playSound", "{\"sound\":\"" + sounds[i] + "\"}").getBoolean("success"));
            MediaPlayer player = players.get(players.size() - 1);
            assertEquals(sounds[i], ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
            assertEquals(sounds[i], loops[i], player.isLooping());
            // Played from its own resource: as long as that file.
            assertEquals(sounds[i], page.activity.getResources().openRawResource(resources[i]).readAllBytes().length / 16, player.getDuration());
            // A new sound replaces the one playing.
            if (i > 0) assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 2)).getState());
        }
        // stopSound is expected to release the current player, leaving it in the END state.
        page.call("CallAudio", "stopSound", "{}");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
        assertEquals("UNKNOWN_CALL_SOUND", Page.errorCode(page.call("CallAudio", "playSound", "{\"sound\":\"ring\"}")));
        // A missing sound option fails like an unknown name.
        assertEquals("UNKNOWN_CALL_SOUND", Page.errorCode(page.call("CallAudio", "playSound", "{}")));
    }

    /**
     * Only the type is set; the routing under test reads nothing else from the device.
     */
    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private static AudioManager manager(Page page) {
        return (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
    }

    private static ShadowAudioManager audio(Page page) {
        return shadowOf(manager(page));
    }

    /**
     * Returns the route of the latest event for that listener, failing first when none arrived.
     */
    private static String lastRoute(Page page, String listener) throws Exception {
        List<JSONObject> events = page.messages(listener);
        assertFalse("no routeChanged event", events.isEmpty());
        return events.get(events.size() - 1).getJSONObject("data").getString("route");
    }
}
