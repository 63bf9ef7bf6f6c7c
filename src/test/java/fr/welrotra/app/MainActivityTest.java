/*
 * Checks what MainActivity sets up on launch and how it handles the back key. The first test calls
 * each plugin through Page and reads the default audio and security state. The second presses back
 * and answers the script callback the activity evaluated, covering a cancel by the page, going
 * back in WebView history, and finishing. It also checks that no second question is sent while one
 * is pending.
 */
package fr.welrotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.ValueCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheFivePluginsOnTheBridge() throws Exception {
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        // Each plugin answering checkPermissions with success shows it is registered on the bridge
        // under that name.
        for (String plugin : new String[] {"ShareReceiver", "LocalSecurity", "SecureFileShare", "AppUpdater", "CallAudio"}) {
            assertTrue(plugin, page.call(plugin, "checkPermissions", "{}").getBoolean("success"));
        }
        JSONObject audio = page.call("CallAudio", "getState", "{}").getJSONObject("data");
        assertEquals("earpiece", audio.getString("route"));
        // With no outputs set by the test, the expected list is earpiece then speaker, with
        // earpiece chosen.
        assertEquals("[\"earpiece\",\"speaker\"]", audio.getJSONArray("available").toString());
        JSONObject security = page.call("LocalSecurity", "getStatus", "{}").getJSONObject("data");
        assertFalse(security.getBoolean("biometricLockEnabled"));
        // 15 s is the default grace period that LocalSecurityPluginTest's relocking times depend
        // on.
        assertEquals(15, security.getInt("gracePeriodSeconds"));
    }

    @Test
    public void backPressAsksThePageFirst() {
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        // The page cancels the event: the app stays where it is.
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // The press is first forwarded to the page as a script naming the native-back event, and
        // the answer comes back through its callback.
        assertTrue(page.shadowWebView().getLastEvaluatedJavascript().contains("welrotra:native-back"));
        ValueCallback<String> pending = page.shadowWebView().getLastEvaluatedJavascriptCallback();
        // A second press while the page has not answered is ignored.
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // The same callback object shows no new script was evaluated for the second press.
        assertSame(pending, page.shadowWebView().getLastEvaluatedJavascriptCallback());
        // "true" means the page cancelled the back press: no navigation and no finish.
        pending.onReceiveValue("true");
        assertEquals(0, page.shadowWebView().getGoBackInvocations());
        assertFalse(page.activity.isFinishing());

        // Not cancelled, with history: the WebView goes back.
        page.shadowWebView().setCanGoBack(true);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // "false" with history available: the WebView goes back once.
        page.shadowWebView().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, page.shadowWebView().getGoBackInvocations());
        assertFalse(page.activity.isFinishing());

        // Not cancelled, no history: the activity finishes.
        page.shadowWebView().setCanGoBack(false);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // "false" without history: the activity finishes.
        page.shadowWebView().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(page.activity.isFinishing());
    }
}
