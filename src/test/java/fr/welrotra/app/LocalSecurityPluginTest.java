/*
 * Checks LocalSecurity: settings that save at once, the biometric lock that switches only after a
 * successful prompt, the lock overlay, the back key while locked, and relocking after the grace
 * period. Every test starts with Page.playTheDevice, so an authenticator is enrolled unless a test
 * turns it off. Prompts are answered through ShadowBiometricPrompt after awaitPrompt has pumped
 * until one appears. Lock state is read both from the static LocalSecurityPlugin.isAppLocked and
 * from the overlay view in the window.
 */
package fr.welrotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LocalSecurityPluginTest {
    /**
     * Runs before each test, ahead of the Page it builds.
     */
    @Before
    public void device() throws Exception {
        Page.playTheDevice();
    }

    @Test
    public void configureSwitchesTheLockOnlyAfterASuccessfulPrompt() throws Exception {
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        String events = page.listen("LocalSecurity", "securityStateChanged");
        // Other settings save at once, and the grace period is clamped to 0..300.
        JSONObject saved = page.call("LocalSecurity", "configure", "{\"preventScreenshots\":true,\"gracePeriodSeconds\":900}");
        // 900 requested, 300 saved, the top of the range; -5 below gives 0, the bottom.
        assertEquals(300, saved.getJSONObject("data").getInt("gracePeriodSeconds"));
        assertTrue(saved.getJSONObject("data").getBoolean("preventScreenshots"));
        // preventScreenshots sets FLAG_SECURE on the activity's window at once.
        assertTrue(flags(page) != 0);
        assertEquals(0, page.call("LocalSecurity", "configure", "{\"gracePeriodSeconds\":-5}").getJSONObject("data").getInt("gracePeriodSeconds"));
        // None of these settings asks for authentication.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        // Switching the lock asks first; a cancelled prompt changes nothing.
        String enable = page.post("LocalSecurity", "configure", "{\"biometricLockEnabled\":true}");
        awaitPrompt(page);
        // A second authentication while a prompt is open is refused at once.
        assertEquals("AUTH_IN_PROGRESS", page.call("LocalSecurity", "authenticate", "{}").getJSONObject("error").getString("code"));
        // The error code and text passed here make the pending configure fail with AUTH_CANCELLED.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Annulé");
        assertEquals("AUTH_CANCELLED", page.await(enable, 5000).getJSONObject("error").getString("code"));
        assertFalse(page.call("LocalSecurity", "getStatus", "{}").getJSONObject("data").getBoolean("biometricLockEnabled"));

        enable = page.post("LocalSecurity", "configure", "{\"biometricLockEnabled\":true}");
        awaitPrompt(page);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JSONObject enabled = page.await(enable, 5000).getJSONObject("data");
        assertTrue(enabled.getBoolean("biometricLockEnabled"));
        assertFalse(enabled.getBoolean("locked"));
        // The latest securityStateChanged event reports the lock as enabled.
        assertTrue(page.messages(events).get(page.messages(events).size() - 1).getJSONObject("data").getBoolean("biometricLockEnabled"));
    }

    @Test
    public void withoutAnAuthenticatorNothingThatNeedsOneRuns() throws Exception {
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        // Switched off after launch, so the plugin meets a missing authenticator only when called.
        Shadow.<ShadowBiometricManager>extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class)).setCanAuthenticate(false);
        assertEquals("AUTH_UNAVAILABLE", Page.errorCode(page.call("LocalSecurity", "configure", "{\"biometricLockEnabled\":true}")));
        assertEquals("AUTH_UNAVAILABLE", Page.errorCode(page.call("LocalSecurity", "authenticate", "{}")));
        // lockNow checks that the lock is enabled, and fails with LOCK_DISABLED otherwise.
        assertEquals("LOCK_DISABLED", Page.errorCode(page.call("LocalSecurity", "lockNow", "{}")));
    }

    @Test
    public void coldStartLocksAndTheOverlayUnlocksThroughThePrompt() throws Exception {
        // Writes the setting before launch, so the activity starts already locked.
        enableLockBeforeLaunch();
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        String lockEvents = page.listen("LocalSecurity", "lockStateChanged");
        assertTrue(LocalSecurityPlugin.isAppLocked());
        // The overlay's panel holds, in order, an image, the title, the subtitle and the unlock
        // button.
        ViewGroup panel = (ViewGroup) overlay(page).getChildAt(0);
        Context context = page.activity;
        assertNotNull(((ImageView) panel.getChildAt(0)).getDrawable());
        assertEquals(context.getString(R.string.lock_title), ((TextView) panel.getChildAt(1)).getText().toString());
        assertEquals(context.getString(R.string.lock_subtitle), ((TextView) panel.getChildAt(2)).getText().toString());
        assertEquals(context.getString(R.string.lock_unlock), ((Button) panel.getChildAt(3)).getText().toString());
        // A cold start asks for authentication without any call from the page.
        awaitPrompt(page);

        // Back while locked only sends the task to the background.
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
        // No evaluated-script callback means the page was not asked about the back press, unlike
        // when unlocked.
        assertNull(page.shadowWebView().getLastEvaluatedJavascriptCallback());

        // A cancelled prompt keeps the overlay; its button asks again.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Annulé");
        page.pump(100);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertTrue(LocalSecurityPlugin.isAppLocked());
        // Child 3 is the unlock button; clicking it opens a new prompt.
        panel.getChildAt(3).performClick();
        awaitPrompt(page);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        page.pump(100);
        assertFalse(LocalSecurityPlugin.isAppLocked());
        // Unlocking removes the overlay from the window.
        assertNull(overlay(page));
        JSONObject last = page.messages(lockEvents).get(page.messages(lockEvents).size() - 1);
        assertFalse(last.getJSONObject("data").getBoolean("locked"));

        // lockNow locks again at once and asks.
        assertTrue(page.call("LocalSecurity", "lockNow", "{}").getBoolean("success"));
        assertNotNull(overlay(page));
        awaitPrompt(page);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        page.pump(100);
        assertNull(overlay(page));
    }

    @Test
    public void resumeRelocksOnlyAfterTheGracePeriod() {
        enableLockBeforeLaunch();
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        awaitPrompt(page);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        page.pump(100);
        assertFalse(LocalSecurityPlugin.isAppLocked());

        // Recents protection is on by default: the window is secure while in the background.
        page.controller.pause();
        assertTrue(flags(page) != 0);
        // Advances Robolectric's clock, not real time: 10 s is under the default 15 s grace
        // period.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        page.controller.resume();
        page.pump(100);
        // The flag is cleared again on resume, since only recents protection set it.
        assertEquals(0, flags(page));
        assertFalse(LocalSecurityPlugin.isAppLocked());

        page.controller.pause();
        // 15 s away reaches the 15 s grace period, and the test expects that to relock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        page.controller.resume();
        page.pump(100);
        assertTrue(LocalSecurityPlugin.isAppLocked());
        assertNotNull(overlay(page));
        awaitPrompt(page);
    }

    private static void enableLockBeforeLaunch() {
        // commit writes synchronously, so the value is stored before the activity is built; the
        // file and key must match what the plugin reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("welrotra_local_security", Context.MODE_PRIVATE)
            .edit().putBoolean("lock_enabled", true).commit();
    }

    private static ViewGroup overlay(Page page) {
        ArrayList<View> found = new ArrayList<>();
        // Finds the overlay by its content description; it is absent when the app is unlocked.
        page.activity.getWindow().getDecorView().findViewsWithText(found, "Welrotra est verrouillé", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : (ViewGroup) found.get(0);
    }

    private static int flags(Page page) {
        // Returns the FLAG_SECURE bit alone, so the result is either 0 or that flag.
        return page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }

    /**
     * Waits up to five seconds of real time, pumping in 10 ms slices, then fails when no prompt
     * appeared.
     */
    private static void awaitPrompt(Page page) {
        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowBiometricPrompt.getCurrentPrompt() == null && System.currentTimeMillis() < deadline) page.pump(10);
        assertNotNull("no prompt", ShadowBiometricPrompt.getCurrentPrompt());
    }
}
