package com.raldelia.dicebattleship;

import com.raldelia.stubs.BugsnagService;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric hosts the app, and this stands in for its web page. Runs Bugsnag's
 * service stand-in on the manifest's port 9339 (or uses the one running there), launches
 * MainActivity, posts each call of the file named by -Dcalls (one JSON object a line: pluginId,
 * methodName, options) and prints the page's answer. Not part of the tests:
 *   mvn -q test -Dtest=AppStart -Dcalls=example-calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    try {
      BugsnagService.start(9339, System.out::println);
    } catch (BindException running) {
      System.out.println("Bugsnag's service stand-in is already running on 9339");
    }
    Page page = Page.launch();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      JSONObject call = new JSONObject(line);
      System.out.println("> " + line);
      try {
        JSONObject answer = page.call(
            call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
        System.out.println("< " + (answer == null ? "(never resolved)" : answer));
      } catch (RuntimeException crash) {
        System.out.println("< (the app crashed: " + crash + ")");
        break;
      }
    }
    Thread.sleep(1000); // Bugsnag delivers on its own thread.
  }
}
