package com.raldelia.bugsnag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import com.raldelia.dicebattleship.Page;
import com.raldelia.stubs.BugsnagService;
import com.sun.net.httpserver.HttpServer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BugsnagTestPluginTest {

  private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
  private HttpServer service;
  private Page page;

  @Before
  public void launchReportingToTheStandIn() throws Exception {
    // Port 0 lets the system pick a free port, which is why the URL below reads the actual port
    // back from the server.
    service = BugsnagService.start(0, received::add);
    Application app = RuntimeEnvironment.getApplication();
    Bundle metaData = shadowOf(app.getPackageManager())
        .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    String url = "http://127.0.0.1:" + service.getAddress().getPort();
    // These entries must be written before Page.launch, so they are in place when launch starts
    // Bugsnag.
    metaData.putString("com.bugsnag.android.ENDPOINT_NOTIFY", url);
    metaData.putString("com.bugsnag.android.ENDPOINT_SESSIONS", url + "/sessions");
    page = Page.launch();
  }

  @After
  public void stopTheStandIn() {
    // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
    service.stop(0);
  }

  /**
   * Fails the test with the whole answer as its message when success is false, so this helper
   * suits only calls expected to succeed.
   */
  private JSONObject data(String method, JSONObject options) throws Exception {
    JSONObject answer = page.call("BugsnagTest", method, options);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("data");
  }

  @Test
  public void checkStatusAfterAFirstLaunch() throws Exception {
    // Compared as an exact string, so key order and the key set both matter; a first launch, with
    // Bugsnag's client cleared, has no crash on record.
    assertEquals("{\"isStarted\":true,\"platform\":\"android\",\"lastRunCrashed\":false,"
        + "\"lastRunCrashedDuringLaunch\":false,\"consecutiveLaunchCrashes\":0}",
        data("checkStatus", null).toString());
  }

  @Test
  public void sendNativeNotifyReportsAHandledErrorWithItsTimestamp() throws Exception {
    assertTrue(data("sendNativeNotify", new JSONObject().put("timestamp", "T1")).getBoolean("sent"));
    assertEquals("Bugsnag received: java.lang.RuntimeException: Native handled error @ T1 test="
        + "{\"source\":\"BugsnagTestPlugin\",\"type\":\"native_handled\",\"timestamp\":\"T1\"}",
        received.poll(10, TimeUnit.SECONDS));

    // With null options Page sends an empty object, and the plugin falls back to "unknown" both in
    // the message and in the "test" metadata.
    data("sendNativeNotify", null);
    String event = received.poll(10, TimeUnit.SECONDS);
    assertTrue(event, event.contains("Native handled error @ unknown test="));
    assertTrue(event, event.contains("\"timestamp\":\"unknown\""));
  }

  @Test
  public void withoutAStartedBugsnagNothingIsSent() throws Exception {
    // Clearing Bugsnag's client after launch makes the plugin see Bugsnag as not started, which
    // also shrinks checkStatus to two keys.
    Page.clearStatic(com.bugsnag.android.Bugsnag.class, "client");

    JSONObject notify = data("sendNativeNotify", new JSONObject().put("timestamp", "T2"));
    assertFalse(notify.getBoolean("sent"));
    assertEquals("Bugsnag.isStarted() is false — SDK never initialized", notify.getString("reason"));
    assertEquals("{\"isStarted\":false,\"platform\":\"android\"}", data("checkStatus", null).toString());
    assertNull(received.poll(1, TimeUnit.SECONDS));
  }

  @Test
  public void aCrashNeverResolvesAndTheNextLaunchSeesIt() throws Exception {
    // Page.call hands the crash to the default uncaught-exception handler before rethrowing it, so
    // Bugsnag has recorded it by the time this returns.
    RuntimeException crash =
        assertThrows(RuntimeException.class, () -> page.call("BugsnagTest", "triggerFatalError", null));
    assertEquals("Bugsnag test crash — RuntimeException from BugsnagTestPlugin", crash.getMessage());

    // Relaunching clears Bugsnag's static client as a new process would, so the restarted client
    // reports the crash recorded above as one crash during launch.
    page = Page.launch();
    JSONObject status = data("checkStatus", null);
    assertTrue(status.getBoolean("lastRunCrashed"));
    assertTrue(status.getBoolean("lastRunCrashedDuringLaunch"));
    assertEquals(1, status.getInt("consecutiveLaunchCrashes"));

    crash = assertThrows(RuntimeException.class, () -> page.call("BugsnagTest", "triggerNSException", null));
    assertEquals("Bugsnag test crash — alternative exception from BugsnagTestPlugin", crash.getMessage());
  }
}
