/*
 * Checks LocationBeacon's session actions end to end: exec calls the plugin, Session.drive runs
 * the intents it sends on a real LbService, and the assertions read the commands run, the
 * foreground notification, the GPS requests and callback results. Tests cover configure, start,
 * stop, pause, resume, the global event callback and the session ending when the activity or the
 * service is destroyed.
 */
package com.evmetec.cordova.locationbeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.evmetec.livetracker.MainActivity;
import com.evmetec.livetracker.ShadowServiceWorkerController;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** LocationBeacon's session actions, through the app and LbService as they run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class SessionTest {

  @Test
  public void configureAndStartRunTheServiceInTheForeground() {
    Session s = new Session();
    // min_interval and min_distance show up below as the GPS request's interval and distance
    // filter; the notification keys set the channel name, title and icon.
    String configured = s.exec("configure", "[{\"min_interval\":20000,\"min_distance\":7,"
        + "\"notification_name\":\"Beacon\",\"notification_title\":\"Tracking\",\"notification_icon\":\"missing\"}]");
    assertEquals(PluginResult.Status.OK.ordinal(), s.app.last(configured).getStatus());
    s.exec("start", "[]");
    // drive returns the commands in the order the service ran them.
    assertEquals(List.of("Start"), s.drive());

    Notification notification = shadowOf(s.service.get()).getLastForegroundNotification();
    // The channel id is fixed; notification_name only sets the channel's visible name.
    assertEquals("LocationBeaconService", notification.getChannelId());
    assertEquals("Tracking", notification.extras.getString(Notification.EXTRA_TITLE));
    // An icon name that the app lacks keeps the default icon.
    assertEquals(android.R.drawable.ic_menu_mylocation, notification.getSmallIcon().getResId());
    NotificationManager manager = (NotificationManager)s.application.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals("Beacon", manager.getNotificationChannel("LocationBeaconService").getName());
    // Tapping the notification opens MainActivity.
    assertEquals(MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

    LocationRequest request = s.locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
    assertEquals(20000, request.getIntervalMillis());
    assertEquals(7.0f, request.getMinUpdateDistanceMeters(), 0);
  }

  @Test
  public void configureWithoutObjectFails() {
    Session s = new Session();
    PluginResult result = s.app.last(s.exec("configure", "[]"));
    assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    // An args array without a configuration object fails with this message.
    assertEquals("Configuration error", result.getStrMessage());
  }

  @Test
  public void fixesComeBackAsLocationEvents() throws Exception {
    Session s = new Session();
    s.exec("start", "[]");
    s.drive();
    String events = s.exec("registerGlobalEventListener", "[]");
    s.locations.simulateLocation(Session.fix(47.5, 8.25));
    s.idle();

    PluginResult result = s.app.last(events);
    // The callback is kept open, so each fix arrives as a name and payload event on the same id.
    assertTrue(result.getKeepCallback());
    JSONObject event = new JSONObject(result.getMessage());
    assertEquals("location", event.getString("name"));
    assertEquals(47.5, event.getJSONObject("payload").getDouble("latitude"), 0);
    assertEquals(8.25, event.getJSONObject("payload").getDouble("longitude"), 0);
  }

  @Test
  public void stopEndsTheServiceAndItsDestroyClearsThePlugin() {
    Session s = new Session();
    s.exec("start", "[]");
    s.drive();
    s.exec("stop", "[]");
    assertEquals(List.of("Stop"), s.drive());
    // Stop makes the service stop itself, leave the foreground and remove its GPS request.
    assertTrue(shadowOf(s.service.get()).isStoppedBySelf());
    assertTrue(shadowOf(s.service.get()).isForegroundStopped());
    assertTrue(s.locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    s.destroyService();

    s.exec("start", "[]");
    s.drive();
    // Android ends the service without a Stop from the plugin: its destroy event clears the state.
    s.destroyService();
    s.exec("start", "[]");
    // Because the destroy event cleared the plugin's state, a new start sends Start again.
    assertEquals(List.of("Start"), s.drive());
  }

  @Test
  public void pauseRemovesUpdatesAndResumeRestartsThem() {
    Session s = new Session();
    s.exec("start", "[]");
    s.drive();
    s.exec("pause", "[]");
    assertEquals(List.of("Pause"), s.drive());
    assertTrue(s.locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    s.exec("resume", "[]");
    assertEquals(List.of("Resume"), s.drive());
    assertEquals(1, s.locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());

    s.exec("stop", "[]");
    s.drive();
    s.exec("resume", "[]");
    // Once the session has stopped, resume sends Start rather than Resume.
    assertEquals(List.of("Start"), s.drive());
  }

  @Test
  public void destroyingTheActivityStopsTheSession() {
    Session s = new Session();
    s.exec("start", "[]");
    s.drive();
    s.activity.pause().stop().destroy();
    // Tearing down the activity sends Stop to the service.
    assertEquals(List.of("Stop"), s.drive());
  }
}
