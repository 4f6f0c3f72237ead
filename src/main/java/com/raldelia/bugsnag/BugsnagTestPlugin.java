package com.raldelia.bugsnag;

import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * BugsnagTestPlugin
 *
 * Test-only Capacitor plugin for exercising Bugsnag reporting:
 *
 *   triggerFatalError / triggerNSException — throw an unhandled
 *     RuntimeException on the main thread, crashing the app.
 *
 *   sendNativeNotify — calls Bugsnag.notify() directly with a handled
 *     RuntimeException.
 *
 *   checkStatus — reports whether the SDK is started and the last-run
 *     crash information.
 */
@CapacitorPlugin(name = "BugsnagTest")
public class BugsnagTestPlugin extends Plugin {

    private static final String TAG = "BugsnagTest";

    @PluginMethod
    public void triggerFatalError(PluginCall call) {
        // Throw from a posted main-thread message so the exception is unhandled
        // and crashes the app.
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        // Posting defers the throw out of the plugin call, so no bridge code catches it. It
        // reaches the thread's uncaught-exception handler, where a started Bugsnag records the
        // crash. The call is never resolved because the process dies.
        handler.post(() -> {
            throw new RuntimeException("Bugsnag test crash — RuntimeException from BugsnagTestPlugin");
        });
    }

    @PluginMethod
    public void triggerNSException(PluginCall call) {
        // iOS-specific exception type has no Android equivalent; this variant
        // throws a RuntimeException with a different message via the same
        // deferred mechanism.
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        handler.post(() -> {
            throw new RuntimeException("Bugsnag test crash — alternative exception from BugsnagTestPlugin");
        });
    }

    @PluginMethod
    public void sendNativeNotify(PluginCall call) {
        boolean started = Bugsnag.isStarted();
        // A missing timestamp becomes "unknown", so the exception message and the metadata always
        // hold a string.
        String timestamp = call.getString("timestamp", "unknown");
        Log.d(TAG, "sendNativeNotify called, isStarted=" + started + ", ts=" + timestamp);

        // Without a started SDK, notify would send nothing. The JS side therefore gets sent=false
        // with a reason instead of a false success.
        if (!started) {
            Log.w(TAG, "SDK not started — notify will be a no-op");
            JSObject result = new JSObject();
            result.put("sent", false);
            result.put("reason", "Bugsnag.isStarted() is false — SDK never initialized");
            call.resolve(result);
            return;
        }

        // Attach an onError callback so we get explicit confirmation that the event
        // reached the delivery stage. If onError never fires, the event was
        // discarded before delivery.
        Bugsnag.notify(
            new RuntimeException("Native handled error @ " + timestamp),
            event -> {
                Log.d(TAG, "onError callback fired — event proceeding to delivery");
                // Tag the event with test metadata.
                event.addMetadata("test", "source", "BugsnagTestPlugin");
                event.addMetadata("test", "type", "native_handled");
                event.addMetadata("test", "timestamp", timestamp);
                // Returning true keeps the event; returning false would drop it before delivery.
                return true;
            }
        );

        // sent=true only means notify was called, not that the event was delivered.
        JSObject result = new JSObject();
        result.put("sent", true);
        call.resolve(result);
    }

    @PluginMethod
    public void checkStatus(PluginCall call) {
        boolean started = Bugsnag.isStarted();
        Log.d(TAG, "checkStatus: isStarted=" + started);
        JSObject result = new JSObject();
        result.put("isStarted", started);
        result.put("platform", "android");
        // Last-run fields are added only when the SDK is started. Otherwise the result holds just
        // isStarted and platform.
        if (started) {
            com.bugsnag.android.LastRunInfo lastRunInfo = Bugsnag.getLastRunInfo();
            if (lastRunInfo != null) {
                result.put("lastRunCrashed", lastRunInfo.getCrashed());
                result.put("lastRunCrashedDuringLaunch", lastRunInfo.getCrashedDuringLaunch());
                result.put("consecutiveLaunchCrashes", lastRunInfo.getConsecutiveLaunchCrashes());
                Log.d(TAG, "lastRun: crashed=" + lastRunInfo.getCrashed()
                    + ", duringLaunch=" + lastRunInfo.getCrashedDuringLaunch()
                    + ", consecutive=" + lastRunInfo.getConsecutiveLaunchCrashes());
            } else {
                // Zero defaults keep the result shape the same as when crash data exists.
                result.put("lastRunCrashed", false);
                result.put("lastRunCrashedDuringLaunch", false);
                result.put("consecutiveLaunchCrashes", 0);
                Log.d(TAG, "lastRunInfo is null (first launch or no crash data)");
            }
        }
        call.resolve(result);
    }

}
