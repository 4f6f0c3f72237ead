/*
 * Boots the Capacitor bridge with the Bugsnag test plugin registered, starts Bugsnag, pins WebView
 * text zoom, and keeps the status and navigation bars hidden. hideSystemBars is called from
 * onCreate, a posted decor-view task, the insets listener, the legacy visibility listener,
 * onResume and focus gain, so whichever event brings the bars back triggers another hide.
 */
package com.raldelia.dicebattleship;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.bugsnag.android.Bugsnag;
import com.raldelia.bugsnag.BugsnagTestPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register plugins before super.onCreate(), where the bridge is set up.
        registerPlugin(BugsnagTestPlugin.class);
        super.onCreate(savedInstanceState);

        // Runs after the bridge exists, so BugsnagTestPlugin calls made once the app is up see
        // Bugsnag.isStarted() as true.
        Bugsnag.start(this);

        // Keep WebView text zoom at 100% so font sizes are predictable
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().getSettings().setTextZoom(100);
        }

        // ── Hide system navigation bar ────────────────────────────────────────
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        hideSystemBars();

        // A second hide queued on the decor view, run after the synchronous call above returns.
        getWindow().getDecorView().post(() -> hideSystemBars());

        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
            boolean navBarVisible = insets.isVisible(WindowInsetsCompat.Type.navigationBars());
            boolean statusBarVisible = insets.isVisible(WindowInsetsCompat.Type.statusBars());
            if (navBarVisible || statusBarVisible) {
                hideSystemBars();
            }
            // Insets are passed on unchanged, so hiding here does not consume them.
            return insets;
        });

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            // Re-hides if either flag was cleared, e.g. HIDE_NAVIGATION still set but FULLSCREEN
            // cleared makes the second test true.
            if ((visibility & android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                    || (visibility & android.view.View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                hideSystemBars();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus re-hides; losing focus leaves the bars as they are.
        if (hasFocus) {
            hideSystemBars();
        }
    }

    private void hideSystemBars() {
        View decorView = getWindow().getDecorView();

        // The legacy flags and the insets controller below are both applied.
        decorView.setSystemUiVisibility(
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), decorView);
        // Bars swiped into view show only transiently.
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }
}
