/*
 * Runs LbSender as LbService drives it, posting to a JDK HttpServer on a free loopback port. The
 * server's handler queues each request body as a string and answers with whatever the status field
 * holds at that moment. Tests configure the plugin with the server's URL and a sid pair, start,
 * simulate fixes and then take bodies from the queue, waiting up to 5 s because LbSender posts on
 * its own thread.
 */
package com.evmetec.cordova.locationbeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.evmetec.livetracker.ShadowServiceWorkerController;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** LbSender as LbService runs it, posting to an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class LbSenderTest {
  private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
  /**
   * Written by the test thread and read by the server's handler thread, hence volatile.
   */
  private volatile int status = 200;
  private HttpServer server;
  private Session s;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which url() reads back from the server's address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // A length of -1 sends the status with no response body.
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    s = new Session();
    // Every post that carries a battery field is expected to show this 50.
    Session.battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 50);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private void start(String url) {
    // sid_key and sid_value become a "sid":"a" pair in every body.
    s.exec("configure", "[{\"url\":\"" + url + "\",\"sid_key\":\"sid\",\"sid_value\":\"a\"}]");
    s.exec("start", "[]");
    s.drive();
  }

  private String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/fix";
  }

  private JSONObject nextPost() throws Exception {
    // Returns null after 5 s without a post, which the assertion turns into a failure.
    String body = posts.poll(5, TimeUnit.SECONDS);
    assertNotNull(body);
    return new JSONObject(body);
  }

  private void locate(double latitude, double longitude) {
    s.locations.simulateLocation(Session.fix(latitude, longitude));
    // Idling lets the location callback run on the main looper, which hands the fix to LbSender.
    s.idle();
  }

  @Test
  public void fixesArePostedWithTheSessionPairAndBatteryAtMostOncePer480s() throws Exception {
    start(url());
    locate(47.5, 8.25);
    JSONObject first = nextPost();
    assertEquals(47.5, first.getDouble("latitude"), 0);
    assertEquals("a", first.getString("sid"));
    assertEquals(50, first.getInt("battery"));
    assertFalse(first.has("power_save_interval"));

    // Configuring while running goes to the service as a RunningConfig command and changes the
    // pair in later posts.
    s.exec("configure", "[{\"sid_value\":\"b\"}]");
    assertEquals(List.of("RunningConfig"), s.drive());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    locate(47.6, 8.3);
    JSONObject second = nextPost();
    assertEquals(47.6, second.getDouble("latitude"), 0);
    assertEquals("b", second.getString("sid"));
    // Only 11 s after the first post, well inside 480 s, so the battery field is left out.
    assertFalse(second.has("battery"));
  }

  @Test
  public void extraLocationIsPostedWithBattery() throws Exception {
    start(url());
    locate(47.5, 8.25);
    nextPost();
    s.locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Session.fix(46.0, 7.0));
    // With true as the third argument the fix is also posted as an extra location, carrying the
    // battery even though 480 s have not passed.
    String callback = s.exec("getCurrentLocation", "[1000, 60000, true]");
    assertEquals(46.0, new JSONObject(s.result(callback).getMessage()).getDouble("latitude"), 0);
    // The service intent is sent from another thread, so the test waits for it before driving.
    s.await(() -> shadowOf(s.application).peekNextStartedService() != null);
    assertEquals(List.of("SendExtraLocation"), s.drive());
    JSONObject extra = nextPost();
    assertEquals(46.0, extra.getDouble("latitude"), 0);
    assertEquals(50, extra.getInt("battery"));
  }

  @Test
  public void pauseStopsTheSessionOnceQueuedPostsAreFlushed() throws Exception {
    start(url());
    locate(47.5, 8.25);
    s.exec("pause", "[]");
    // Stop only comes after LbSender's queue has flushed on its own thread, so driveUntil keeps
    // driving and waiting.
    assertEquals(List.of("Pause", "Stop"), s.driveUntil("Stop"));
    // By the time Stop runs, the one queued post has reached the server.
    assertEquals(1, posts.size());
  }

  @Test
  public void failedPostsAreDroppedAndTheNextStillGoes() throws Exception {
    // LbSender logs a 500 and drops that post; the next one is still sent.
    status = 500;
    start(url());
    locate(47.5, 8.25);
    nextPost();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    locate(47.6, 8.3);
    assertEquals(47.6, nextPost().getDouble("latitude"), 0);
    s.exec("stop", "[]");
    s.drive();
    // Destroying the service makes the next start build a fresh LbService.
    s.destroyService();

    int closedPort;
    // Binding port 0 and closing the socket yields a port with nothing listening, so the post
    // fails with an IOException.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    start("http://127.0.0.1:" + closedPort + "/fix");
    locate(47.7, 8.35);
    s.exec("pause", "[]");
    // Even after a failed post the flush completes, so pause still reaches Stop.
    assertEquals(List.of("Pause", "Stop"), s.driveUntil("Stop"));
  }
}
