/*
 * Runs the app from a file of scripted calls and prints the traffic. It reads the calls and share
 * paths from system properties and starts StandInServer over examples/documents. It builds the
 * launch intent and sets up the device before the activity exists, adding audio outputs once the
 * Page is up. Each nonblank line is posted as a raw bridge message and pumped until its answer or
 * a listener's short window ends, with every new message printed. The first listed share id is
 * carried forward into later lines. The server is stopped in every case.
 */
package fr.welrotra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;

import fr.welrotra.stubs.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The app's start: Robolectric is the host. Brings up the stand-in server, launches MainActivity
 * (with a shared file as its launch intent when -Dshare names one), plays a device with an
 * enrolled authenticator whose user accepts every prompt, an earpiece and a speaker, then posts
 * each line of the JSON-lines file named by -Dcalls to the page's androidBridge and prints every
 * answer and event that comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class WelrotraHost {
    @Test
    public void start() throws Exception {
        String calls = System.getProperty("calls");
        // The calls file is required; without it nothing runs.
        if (calls == null) throw new IllegalArgumentException("Name the calls file with -Dcalls=FILE");
        // Both paths resolve against the working directory, so the start command must run from the
        // project root.
        StandInServer server = StandInServer.start(Paths.get("examples/documents").toAbsolutePath(), Paths.get("target/uploads"));
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN);
            String share = System.getProperty("share");
            if (share != null) {
                Path file = Paths.get(share).toAbsolutePath();
                // The shared file goes in EXTRA_STREAM as a file URI, with its type guessed by
                // Files.probeContentType from the file.
                launch = new Intent(Intent.ACTION_SEND).setType(Files.probeContentType(file)).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file.toFile()));
            }
            // Must precede the Page so the granted permission, authenticator, wake lock support
            // and sounds are in place when the activity launches.
            Page.playTheDevice();
            Page page = new Page(launch);
            // Set after launch on the activity's AudioManager, before any line is posted.
            shadowOf((AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
            // Index into page.received shared by every line, so each message is printed exactly
            // once across the whole run.
            int printed = 0;
            // Empty until an answer lists a share, so a $SHARE_ID before that becomes an empty
            // string.
            String shareId = "";
            for (String line : Files.readAllLines(Paths.get(calls))) {
                if (line.isBlank()) continue;
                // The page learns a share's id from getPendingShares; $SHARE_ID stands for the first one listed.
                line = line.replace("$SHARE_ID", shareId);
                JSONObject message = new JSONObject(line);
                System.out.println("> " + line);
                page.postMessage(line);
                // An addListener answer need not arrive, so listeners get a fixed 300 ms window
                // instead of waiting for a message.
                boolean listener = "addListener".equals(message.optString("methodName"));
                String callbackId = message.optString("callbackId");
                long deadline = System.currentTimeMillis() + (listener ? 300 : 15_000);
                // Other calls stop as soon as any message carries their callbackId, or after 15
                // seconds.
                while (System.currentTimeMillis() < deadline && (listener || page.messages(callbackId).isEmpty())) {
                    // Accepts every biometric prompt the moment it appears, so calls that
                    // authenticate can finish.
                    if (ShadowBiometricPrompt.getCurrentPrompt() != null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                    page.pump(20);
                    for (; printed < page.received.size(); printed++) System.out.println("< " + page.received.get(printed));
                }
                // Only the first message for the line's callbackId is read, since that is its
                // answer.
                JSONObject data = page.messages(callbackId).isEmpty() ? null : page.messages(callbackId).get(0).optJSONObject("data");
                JSONArray items = data == null ? null : data.optJSONArray("items");
                // For example, data {"items":[{"id":"a"},{"id":"b"}]} makes later lines use "a".
                if (items != null && items.length() > 0) shareId = items.getJSONObject(0).getString("id");
            }
            // A last 300 ms so events raised by the final call are printed too.
            page.pump(300);
            for (; printed < page.received.size(); printed++) System.out.println("< " + page.received.get(printed));
        } finally {
            // Runs even when a line fails to parse or the host throws, so the server's port is
            // freed.
            server.stop();
        }
    }
}
