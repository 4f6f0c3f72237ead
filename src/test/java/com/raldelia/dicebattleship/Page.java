package com.raldelia.dicebattleship;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import com.bugsnag.android.Bugsnag;
import com.getcapacitor.MessageHandler;
import com.raldelia.identity.RaldeliaIdentityStore;
import com.raldelia.stubs.Device;
import java.lang.reflect.Field;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Stands in for the web page: launches MainActivity as Android does, posts plugin calls to the
 * bridge's "androidBridge" interface as Capacitor's native-bridge.js does, and reads the answer
 * that the bridge hands to window.Capacitor.fromNative.
 */
public final class Page {

  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

  public final ActivityController<MainActivity> controller;
  private final WebView webView;
  private int callbacks;

  private Page(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.webView = controller.get().getBridge().getWebView();
  }

  /** Launches the app as in a new process: Bugsnag's client and the identity store start unset. */
  public static Page launch() throws ReflectiveOperationException {
    clearStatic(Bugsnag.class, "client");
    clearStatic(RaldeliaIdentityStore.class, "sInstance");
    Device.prepare();
    return new Page(Robolectric.buildActivity(MainActivity.class).setup());
  }

  /** Drops a static that a new process would start without. */
  public static void clearStatic(Class<?> owner, String name) throws ReflectiveOperationException {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, null);
  }

  /**
   * Returns the answer to one call, or null when none comes within two seconds. An exception that
   * the call throws on the main thread, a crash of the app, goes to the default handler (Bugsnag's),
   * as Android's runtime would hand it on, and is thrown here.
   */
  public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = String.valueOf(++callbacks);
    JSONObject message = new JSONObject()
        .put("type", "message")
        .put("callbackId", callbackId)
        .put("pluginId", pluginId)
        .put("methodName", methodName)
        .put("options", options == null ? new JSONObject() : options);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
        .postMessage(message.toString());
    for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
      try {
        shadowOf(Looper.getMainLooper()).idle();
      } catch (RuntimeException crash) {
        Thread.getDefaultUncaughtExceptionHandler()
            .uncaughtException(Looper.getMainLooper().getThread(), crash);
        throw crash;
      }
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.startsWith(FROM_NATIVE)) {
        JSONObject answer = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
        if (callbackId.equals(answer.getString("callbackId"))) return answer;
      }
      Thread.sleep(10);
    }
    return null;
  }
}
