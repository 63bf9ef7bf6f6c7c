/*
 * Locks the app behind device authentication and applies window protection from settings kept in
 * private SharedPreferences. The lifecycle hooks decide when to lock. The first resume, a lock
 * that is still set, or a background stay longer than the grace period each call setLocked and
 * open a BiometricPrompt, and pausing records the time. Bridge methods report status, lock on
 * demand, authenticate, or change settings. A change to the lock flag is held in pendingCall and
 * pendingChange until the prompt succeeds. setLocked shows or removes a full-screen overlay and
 * notifies listeners, and appLocked is static so MainActivity can read it from its back handler.
 */
package fr.welrotra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LocalSecurity")
public class LocalSecurityPlugin extends Plugin {
    private static final String PREFS = "welrotra_local_security";
    private static final String KEY_LOCK_ENABLED = "lock_enabled";
    private static final String KEY_RECENTS_PROTECTED = "recents_protected";
    private static final String KEY_SCREENSHOTS_BLOCKED = "screenshots_blocked";
    private static final String KEY_GRACE_SECONDS = "grace_seconds";

    /**
     * Either a screen-lock credential or a strong biometric satisfies both the prompt and the
     * availability checks.
     */
    private static final int AUTHENTICATORS =
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    | BiometricManager.Authenticators.BIOMETRIC_STRONG;
    private static final int DEFAULT_GRACE_SECONDS = 15;
    /**
     * Upper bound applied by clampGrace, so the grace period always falls within 0 to 300 seconds.
     */
    private static final int MAX_GRACE_SECONDS = 300;
    /**
     * Static and volatile so MainActivity.isAppLocked reads it without holding a plugin instance;
     * it is written by load and setLocked.
     */
    private static volatile boolean appLocked;

    private SharedPreferences preferences;
    /**
     * elapsedRealtime at the last pause, or -1 when no background stay is pending; handleOnResume
     * resets it after each check.
     */
    private long backgroundAt = -1;
    /**
     * Stays true until the first resume, so a fresh launch with the lock enabled always prompts
     * whatever the grace period.
     */
    private boolean firstResume = true;
    /**
     * Set just before a prompt opens and cleared in its error and success callbacks; it keeps
     * prompts from stacking and makes bridge calls reject as busy.
     */
    private boolean authenticationVisible = false;
    /**
     * The bridge call waiting on the prompt outcome; resolved on success, rejected on error,
     * unavailability or destroy.
     */
    private PluginCall pendingCall;
    /**
     * Settings held back until authentication succeeds; dropped on error so nothing is saved.
     */
    private SecuritySettings pendingChange;

    /**
     * The overlay attached to the decor view, or null when none is shown; it is the only guard
     * against adding a second one.
     */
    private View lockOverlay;

    public static boolean isAppLocked() {
        return appLocked;
    }

    @Override
    public void load() {
        // Every setting reader treats a null preferences as defaults, so reads made before this
        // line do not fail.
        preferences = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Restores the locked state at startup from the enabled flag alone, without emitting a
        // lockStateChanged event.
        appLocked = lockEnabled();
        getActivity().runOnUiThread(() -> {
            applyForegroundWindowProtection();
            if (appLocked) showLockOverlay();
        });
    }

    @Override
    protected void handleOnResume() {
        // Recomputes FLAG_SECURE because handleOnPause may have added it for recents protection;
        // in the foreground only the screenshot setting keeps it.
        applyForegroundWindowProtection();
        if (!lockEnabled()) {
            firstResume = false;
            backgroundAt = -1;
            return;
        }
        // Example with the default 15 s: paused at 100000 ms and resumed at 116000 gives 16000 >=
        // 15000, which locks; resumed at 110000, the stay counts as too short.
        boolean elapsed =
                backgroundAt >= 0
                        && SystemClock.elapsedRealtime() - backgroundAt >= gracePeriodSeconds() * 1000L;
        // appLocked still true means an earlier prompt was cancelled, so returning inside the
        // grace period still prompts.
        if (firstResume || appLocked || elapsed) {
            setLocked(true);
            beginAuthentication("Déverrouillez Welrotra");
        }
        firstResume = false;
        // Cleared so the next resume measures only the next background stay.
        backgroundAt = -1;
    }

    @Override
    protected void handleOnPause() {
        backgroundAt = SystemClock.elapsedRealtime();
        // Marks the window secure before it leaves the foreground so its recents thumbnail is
        // hidden; the next resume clears the flag again unless screenshots are blocked.
        if (protectRecentApps() || preventScreenshots()) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Settles a call that is still waiting so the page is not left hanging after the activity
        // is gone.
        if (pendingCall != null)
            pendingCall.reject("L’authentification a été interrompue.", "AUTH_INTERRUPTED");
        pendingCall = null;
        pendingChange = null;
        lockOverlay = null;
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void configure(PluginCall call) {
        // A missing key keeps the stored value, so the page can send partial updates.
        Boolean lock = call.getBoolean("biometricLockEnabled");
        Boolean recents = call.getBoolean("protectRecentApps");
        Boolean screenshots = call.getBoolean("preventScreenshots");
        Integer grace = call.getInt("gracePeriodSeconds");
        // Grace is clamped here, so -5 becomes 0 and 900 becomes 300.
        SecuritySettings proposed =
                new SecuritySettings(
                        lock == null ? lockEnabled() : lock,
                        recents == null ? protectRecentApps() : recents,
                        screenshots == null ? preventScreenshots() : screenshots,
                        clampGrace(grace == null ? gracePeriodSeconds() : grace));
        // Only turning the lock on or off needs authentication; the other fields save without a
        // prompt.
        boolean authenticate = proposed.lockEnabled != lockEnabled();
        if (authenticate && !canAuthenticate()) {
            call.reject(
                    "Aucun verrouillage biométrique ou code d’écran sécurisé n’est disponible.",
                    "AUTH_UNAVAILABLE");
            return;
        }
        // Also rejects while a prompt opened by resume, lockNow or the overlay button is visible,
        // even though that prompt has no pending call.
        if (pendingCall != null || authenticationVisible) {
            call.reject("Une authentification est déjà en cours.", "AUTH_IN_PROGRESS");
            return;
        }
        // The call resolves only in onAuthenticationSucceeded, after pendingChange has been
        // persisted.
        if (authenticate) {
            pendingCall = call;
            pendingChange = proposed;
            getActivity()
                    .runOnUiThread(
                            () ->
                                    beginAuthentication(
                                            "Confirmez ce réglage de sécurité"));
            return;
        }
        // Saving touches the window and the overlay, so it runs on the UI thread.
        getActivity()
                .runOnUiThread(
                        () -> {
                            persist(proposed);
                            call.resolve(status());
                        });
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        if (!canAuthenticate()) {
            call.reject(
                    "Aucun verrouillage biométrique ou code d’écran sécurisé n’est disponible.",
                    "AUTH_UNAVAILABLE");
            return;
        }
        if (pendingCall != null || authenticationVisible) {
            call.reject("Une authentification est déjà en cours.", "AUTH_IN_PROGRESS");
            return;
        }
        // On success this call resolves with status, and the app is unlocked as a side effect.
        pendingCall = call;
        getActivity()
                .runOnUiThread(() -> beginAuthentication("Déverrouillez Welrotra"));
    }

    @PluginMethod
    public void lockNow(PluginCall call) {
        // Refused when the lock is off, so lockNow cannot leave the overlay up with no setting
        // that would clear it.
        if (!lockEnabled()) {
            call.reject("Le verrouillage local n’est pas activé.", "LOCK_DISABLED");
            return;
        }
        getActivity()
                .runOnUiThread(
                        () -> {
                            setLocked(true);
                            beginAuthentication("Déverrouillez Welrotra");
                        });
        // Resolves right away, before the prompt outcome; the result arrives only through
        // lockStateChanged events.
        call.resolve();
    }

    private void beginAuthentication(String reason) {
        // Returns without a prompt when one is already visible or the activity is finishing.
        if (authenticationVisible || getActivity().isFinishing()) return;
        // Credentials may have been removed since the caller checked; the waiting call is rejected
        // and the app stays as it was.
        if (!canAuthenticate()) {
            rejectPending(
                    "Authentification indisponible.",
                    "AUTH_UNAVAILABLE");
            return;
        }
        authenticationVisible = true;
        BiometricPrompt prompt =
                new BiometricPrompt(
                        getActivity(),
                        ContextCompat.getMainExecutor(getContext()),
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int code, CharSequence message) {
                                authenticationVisible = false;
                                pendingChange = null;
                                rejectPending(message.toString(), "AUTH_CANCELLED");
                                // The app remains unreadable after an explicit or
                                // system cancellation.
                                if (lockEnabled()) setLocked(true);
                            }

                            @Override
                            public void onAuthenticationFailed() {}

                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                authenticationVisible = false;
                                // Persisting comes before unlocking and resolving, so the returned
                                // status already shows the new settings and locked as false.
                                if (pendingChange != null) {
                                    persist(pendingChange);
                                }
                                pendingChange = null;
                                setLocked(false);
                                if (pendingCall != null) pendingCall.resolve(status());
                                pendingCall = null;
                            }
                        });
        // No negative button is set, which the builder allows because the device credential is
        // among the allowed authenticators.
        prompt.authenticate(
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Sécurité Welrotra")
                        .setSubtitle(reason)
                        .setAllowedAuthenticators(AUTHENTICATORS)
                        .setConfirmationRequired(false)
                        .build());
    }

    private void showLockOverlay() {
        // Keeps a single overlay; repeated locks reuse the one already attached.
        if (lockOverlay != null || getActivity().isFinishing()) return;

        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(32), dp(40), dp(32), dp(40));

        ImageView icon = new ImageView(getContext());
        // Shows the application's own launcher icon.
        icon.setImageResource(getContext().getApplicationInfo().icon);
        LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(dp(72), dp(72));
        iconParams.bottomMargin = dp(24);
        panel.addView(icon, iconParams);

        TextView title = new TextView(getContext());
        // Title, subtitle and button text come from resource ids read from ShareErrorResourceIds
        // fields.
        title.setText(ShareErrorResourceIds.lockTitleId);
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        panel.addView(
                title,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView subtitle = new TextView(getContext());
        subtitle.setText(ShareErrorResourceIds.lockSubtitleId);
        subtitle.setTextColor(Color.rgb(180, 180, 192));
        subtitle.setTextSize(15);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, dp(10), 0, dp(24));
        panel.addView(
                subtitle,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        Button unlock = new Button(getContext());
        unlock.setText(ShareErrorResourceIds.lockUnlockId);
        unlock.setAllCaps(false);
        unlock.setTextSize(16);
        // Lets the user retry after cancelling the prompt; beginAuthentication ignores taps while
        // a prompt is visible.
        unlock.setOnClickListener(v -> beginAuthentication("Déverrouillez Welrotra"));
        LinearLayout.LayoutParams buttonParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(52));
        buttonParams.setMargins(dp(18), 0, dp(18), 0);
        panel.addView(unlock, buttonParams);

        FrameLayout overlay = new FrameLayout(getContext());
        overlay.setBackgroundColor(Color.rgb(10, 10, 13));
        // Clickable and focusable so touches and focus stop at the overlay and do not reach the
        // web content underneath.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        overlay.setContentDescription("Welrotra est verrouillé");
        overlay.addView(
                panel,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        // Elevation keeps the overlay drawn above the other children of the decor view.
        overlay.setElevation(dp(32));
        ((ViewGroup) getActivity().getWindow().getDecorView())
                .addView(
                        overlay,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
        lockOverlay = overlay;
    }

    private void hideLockOverlay() {
        if (lockOverlay == null) return;
        // Handles an overlay that has already been detached, and still clears the reference.
        ViewGroup parent = (ViewGroup) lockOverlay.getParent();
        if (parent != null) parent.removeView(lockOverlay);
        lockOverlay = null;
    }

    private int dp(int value) {
        // Converts dp to pixels; at density 2.75, dp(52) rounds 143.0 to 143.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private void setLocked(boolean locked) {
        appLocked = locked;
        if (locked) showLockOverlay();
        else hideLockOverlay();
        JSObject event = new JSObject();
        event.put("locked", locked);
        // The third argument asks Capacitor to keep the event until a listener is registered to
        // receive it.
        notifyListeners("lockStateChanged", event, true);
    }

    private boolean canAuthenticate() {
        // Any status other than BIOMETRIC_SUCCESS counts as unavailable, including the cases where
        // no credential is enrolled.
        int result = BiometricManager.from(getContext()).canAuthenticate(AUTHENTICATORS);
        return result == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private boolean lockEnabled() {
        // Defaults are lock off, recents protected, screenshots allowed and a 15 s grace period.
        return preferences != null && preferences.getBoolean(KEY_LOCK_ENABLED, false);
    }

    private boolean protectRecentApps() {
        return preferences == null || preferences.getBoolean(KEY_RECENTS_PROTECTED, true);
    }

    private boolean preventScreenshots() {
        return preferences != null && preferences.getBoolean(KEY_SCREENSHOTS_BLOCKED, false);
    }

    private int gracePeriodSeconds() {
        // The stored value is clamped again when read, so an out-of-range value in storage cannot
        // exceed 300 seconds.
        return preferences == null
                ? DEFAULT_GRACE_SECONDS
                : clampGrace(
                        preferences.getInt(KEY_GRACE_SECONDS, DEFAULT_GRACE_SECONDS));
    }

    private int clampGrace(int seconds) {
        return Math.max(0, Math.min(MAX_GRACE_SECONDS, seconds));
    }

    private void persist(SecuritySettings settings) {
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // status() read just after sees the new settings.
        preferences
                .edit()
                .putBoolean(KEY_LOCK_ENABLED, settings.lockEnabled)
                .putBoolean(KEY_RECENTS_PROTECTED, settings.recentsProtected)
                .putBoolean(KEY_SCREENSHOTS_BLOCKED, settings.screenshotsBlocked)
                .putInt(KEY_GRACE_SECONDS, settings.graceSeconds)
                .apply();
        // Disabling the lock also lifts any current lock; enabling it does not lock until the next
        // resume or lockNow.
        if (!settings.lockEnabled) setLocked(false);
        applyForegroundWindowProtection();
        notifyListeners("securityStateChanged", status(), true);
    }

    private void applyForegroundWindowProtection() {
        // Only the screenshot setting decides the flag here; recents protection acts only through
        // handleOnPause.
        if (preventScreenshots()) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Can run when no call is waiting; it clears the reference in either case.
     */
    private void rejectPending(String message, String code) {
        if (pendingCall != null) pendingCall.reject(message, code);
        pendingCall = null;
    }

    private JSObject status() {
        BiometricManager manager = BiometricManager.from(getContext());
        // Reports two separate checks, biometric only and biometric or credential, each with its
        // raw status code.
        int biometricResult = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        int deviceResult = manager.canAuthenticate(AUTHENTICATORS);
        JSObject result = new JSObject();
        result.put("biometricAvailable", biometricResult == BiometricManager.BIOMETRIC_SUCCESS);
        result.put("biometricStatus", biometricResult);
        result.put("deviceAuthenticationAvailable", deviceResult == BiometricManager.BIOMETRIC_SUCCESS);
        result.put("deviceAuthenticationStatus", deviceResult);
        result.put("biometricLockEnabled", lockEnabled());
        result.put("protectRecentApps", protectRecentApps());
        result.put("preventScreenshots", preventScreenshots());
        result.put("gracePeriodSeconds", gracePeriodSeconds());
        result.put("locked", appLocked);
        return result;
    }

    /**
     * An immutable snapshot of proposed settings that is carried from configure to the prompt
     * callback.
     */
    private static class SecuritySettings {
        final boolean lockEnabled;
        final boolean recentsProtected;
        final boolean screenshotsBlocked;
        final int graceSeconds;

        SecuritySettings(
                boolean lockEnabled,
                boolean recentsProtected,
                boolean screenshotsBlocked,
                int graceSeconds) {
            this.lockEnabled = lockEnabled;
            this.recentsProtected = recentsProtected;
            this.screenshotsBlocked = screenshotsBlocked;
            this.graceSeconds = graceSeconds;
        }
    }
}
