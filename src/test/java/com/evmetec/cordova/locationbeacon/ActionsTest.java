/*
 * Drives the LocationBeacon plugin's one-shot actions through Session, which launches AppRun,
 * grants all three location permissions and hands LbService the intents the plugin sends. Each
 * test first sets Robolectric shadows for permissions, location mode, providers and battery, then
 * runs an action with exec and reads the result recorded under its callback id. Actions answered
 * on another thread are read through Session.result, which keeps idling the main looper until a
 * result arrives.
 */
package com.evmetec.cordova.locationbeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.evmetec.livetracker.ShadowServiceWorkerController;

import java.time.Duration;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** LocationBeacon's status, location, permission and settings actions through the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class ActionsTest {

  @Test
  public void checkStatusFollowsPermissionsLocationModeAndBattery() throws Exception {
    Session s = new Session();
    // Only background is denied; coarse and fine keep Session's grant, so hasPermissions is false
    // while permissionsNotSet stays false.
    shadowOf(s.application).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    s.locations.setLocationEnabled(false);
    // Sets the BatteryManager status and capacity properties that checkStatus reports as
    // batteryLevel.
    Session.battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 42);
    // checkStatus answers before exec returns, so last() can read the result without waiting.
    JSONObject status = new JSONObject(s.app.last(s.exec("checkStatus", "[]")).getMessage());
    assertFalse(status.getBoolean("isRunning"));
    assertFalse(status.getBoolean("hasPermissions"));
    assertTrue(status.getBoolean("hasPermissionCoarseLocation"));
    assertTrue(status.getBoolean("hasPermissionFineLocation"));
    assertFalse(status.getBoolean("hasPermissionBackgroundLocation"));
    assertFalse(status.getBoolean("permissionsNotSet"));
    assertFalse(status.getBoolean("locationServicesEnabled"));
    assertEquals(42, status.getInt("batteryLevel"));

    // With all three permissions now denied, the expected status turns permissionsNotSet to true.
    shadowOf(s.application).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    s.locations.setLocationEnabled(true);
    Session.battery(BatteryManager.BATTERY_STATUS_CHARGING, 42);
    // No drive() follows, so isRunning below turns true from the start action alone, with no
    // LbService created.
    s.exec("start", "[]");
    status = new JSONObject(s.app.last(s.exec("checkStatus", "[]")).getMessage());
    assertTrue(status.getBoolean("isRunning"));
    assertTrue(status.getBoolean("permissionsNotSet"));
    assertTrue(status.getBoolean("locationServicesEnabled"));
    // While charging, batteryLevel reads 200 rather than the capacity of 42.
    assertEquals(200, status.getInt("batteryLevel"));
  }

  @Test
  public void getCurrentLocationGivesAFreshOrACachedFix() throws Exception {
    Session s = new Session();
    String fresh = s.exec("getCurrentLocation", "[5000, 0]");
    // With a second argument of 0 the action registers a GPS request, and it does so on another
    // thread, so the test waits for that request before simulating the fix that answers it.
    s.await(() -> s.locations.getLocationRequests(LocationManager.GPS_PROVIDER).size() == 1);
    s.locations.simulateLocation(Session.fix(47.5, 8.25));
    assertEquals(47.5, new JSONObject(s.result(fresh).getMessage()).getDouble("latitude"), 0);

    // A fix taken just now by its time, but too old by the clock for a fresh request to reuse it.
    s.locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Session.fix(46.0, 7.0));
    // Advancing 60 s makes the last-known fix exactly 60000 ms old, which the 60000 in the next
    // call still accepts, so latitude 46.0 comes back before the 1000 ms runs out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    String cached = s.exec("getCurrentLocation", "[1000, 60000]");
    assertEquals(46.0, new JSONObject(s.result(cached).getMessage()).getDouble("latitude"), 0);
  }

  @Test
  public void getCurrentLocationFailsWithoutAFixOrAProvider() throws Exception {
    Session s = new Session();
    // No fix is simulated, so the 100 ms elapse and the action ends in an error.
    PluginResult timedOut = s.result(s.exec("getCurrentLocation", "[100, 0]"));
    assertEquals(PluginResult.Status.ERROR.ordinal(), timedOut.getStatus());
    assertEquals("Request timed out", timedOut.getStrMessage());

    s.locations.removeProvider(LocationManager.GPS_PROVIDER);
    s.locations.setLocationEnabled(false);
    // With the GPS provider removed and location turned off, the same call fails with this other
    // message.
    assertEquals("Request lacks permissions", s.result(s.exec("getCurrentLocation", "[100, 0]")).getStrMessage());
  }

  @Test
  public void requestPermissionsAnswersFromTheUsersChoice() {
    Session s = new Session();
    // With no arguments, three permissions are asked for in one request.
    String all = s.exec("requestPermissions", "[]");
    ShadowActivity.PermissionsRequest request = shadowOf(s.app).getLastRequestedPermission();
    assertEquals(3, request.requestedPermissions.length);
    s.app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    // Granting all three resolves the pending callback with OK.
    assertEquals(PluginResult.Status.OK.ordinal(), s.app.last(all).getStatus());

    // A new activity: Android answers a second request at once while the first is pending.
    s = new Session();
    // Passing true asks for two permissions instead of three.
    String precise = s.exec("requestPermissions", "[true]");
    request = shadowOf(s.app).getLastRequestedPermission();
    assertEquals(2, request.requestedPermissions.length);
    s.app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    // One denial among the two is enough to fail the whole request.
    assertEquals("At least one permission was denied by the user", s.app.last(precise).getStrMessage());
  }

  @Test
  public void settingsAndMinimizeOpenTheirScreens() {
    Session s = new Session();
    s.exec("showAppSettings", "[]");
    Intent appSettings = shadowOf(s.application).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
    // The settings intent targets this app through a package URI built from its package name.
    assertEquals("package:com.evmetec.livetracker", appSettings.getDataString());
    s.exec("showSettings", "[]");
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(s.application).getNextStartedActivity().getAction());
    s.exec("minimize", "[]");
    assertTrue(shadowOf(s.application).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    // Minimize starts the home screen and leaves the activity running rather than finishing it.
    assertFalse(s.app.isFinishing());
  }
}
