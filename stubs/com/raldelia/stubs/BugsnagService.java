package com.raldelia.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Bugsnag's error-reporting service, which can't be had here: a small HTTP server on
 * 127.0.0.1 that takes the SDK's event and session posts, answers 202, and hands on a line for each
 * event: its exception class and message and its "test" metadata. On its own (org.json from
 * Robolectric's android-all jar):
 *   java -cp ANDROID_ALL_JAR stubs/com/raldelia/stubs/BugsnagService.java [port, 9339]
 */
public final class BugsnagService {

  private BugsnagService() {}

  public static HttpServer start(int port, Consumer<String> events) throws IOException {
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      int status = 202;
      if (!exchange.getRequestURI().getPath().startsWith("/sessions")) {
        try {
          JSONArray list = new JSONObject(body).getJSONArray("events");
          for (int i = 0; i < list.length(); i++) {
            JSONObject event = list.getJSONObject(i);
            JSONObject error = event.getJSONArray("exceptions").getJSONObject(0);
            JSONObject metaData = event.optJSONObject("metaData");
            events.accept("Bugsnag received: " + error.getString("errorClass") + ": "
                + error.optString("message") + " test="
                + (metaData == null ? null : metaData.optJSONObject("test")));
          }
        } catch (JSONException e) {
          status = 400;
        }
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 9339, System.out::println);
  }
}
