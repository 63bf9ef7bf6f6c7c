/*
 * Registers the app's plugins before Capacitor's onCreate and routes the back button. While
 * LocalSecurityPlugin reports a lock, back sends the task to the background. Otherwise the web
 * page is offered a cancelable event first, with WebView history or finishing the activity as the
 * fallback.
 */
package fr.welrotra.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private boolean backInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ShareReceiverPlugin.class);
        registerPlugin(LocalSecurityPlugin.class);
        registerPlugin(SecureFileSharePlugin.class);
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(CallAudioPlugin.class);
        // Registration has to come before super.onCreate, where the bridge and its plugins are set
        // up.
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleBackPress();
                }
            }
        );
    }

    private void handleBackPress() {
        // Drops repeated presses while the page has not yet answered.
        if (backInProgress) {
            return;
        }
        if (LocalSecurityPlugin.isAppLocked()) {
            // Keeps the overlay in place and only moves the task to the background, so back cannot
            // reach the hidden content.
            moveTaskToBack(true);
            return;
        }

        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView == null) {
            finishAfterTransition();
            return;
        }

        backInProgress = true;
        // The script returns true when a page listener called preventDefault, because
        // dispatchEvent returns false for a cancelled event.
        webView.evaluateJavascript(
                "(function(){try{var e=new CustomEvent('welrotra:native-back'," +
                    "{cancelable:true});return !window.dispatchEvent(e);}" +
                    "catch(_){return false;}})()",
                result -> onBackResult(webView, result)
            );
    }

    private void onBackResult(WebView webView, String result) {
        backInProgress = false;
        // The callback receives the JSON string "true"; "false", "null" or any other value falls
        // back to native navigation.
        if ("true".equals(result)) {
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finishAfterTransition();
        }
    }
}
