/*
 * Exercises LbProvider on its own, built on the Robolectric application with a listener that
 * appends every delivered fix to a list. Tests set the battery through Session.battery before
 * start and through ACTION_BATTERY_CHANGED broadcasts afterwards, then read the GPS requests that
 * ShadowLocationManager records. In these tests start's four arguments act as the regular
 * interval, the distance filter, the battery threshold in percent and the power-save interval.
 * Main-looper time is advanced to drive the standstill check.
 */
package com.evmetec.cordova.locationbeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * LbProvider's rules. The package is instrumented so that its System.currentTimeMillis follows
 * Robolectric's clock, which the standstill timer compares with its handler delays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evmetec.cordova.locationbeacon")
public class LbProviderTest {
  private final Application application = RuntimeEnvironment.getApplication();
  private final ShadowLocationManager locations =
      shadowOf((LocationManager)application.getSystemService(Context.LOCATION_SERVICE));
  private final List<Location> fixes = new ArrayList<>();
  /**
   * JUnit builds a new instance per test, so each test gets its own provider and an empty fixes
   * list.
   */
  private final LbProvider provider = new LbProvider(application, fixes::add);

  /**
   * Level and scale are sent separately so the provider's percentage is level over scale, not the
   * raw level.
   */
  private void batteryChanged(int status, int level, int scale) {
    application.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_STATUS, status)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, scale));
    // The broadcast only reaches the receiver once the main looper runs, so idling comes before
    // any assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<LocationRequest> requests() {
    return locations.getLocationRequests(LocationManager.GPS_PROVIDER);
  }

  @Test
  public void intervalFollowsTheBatteryLevel() {
    Session.battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 35);
    provider.start(10000, 5, 35, 120000);
    // At the threshold: the power-save interval, and no distance filter at 60 s or more.
    assertEquals(120000, requests().get(0).getIntervalMillis());
    assertEquals(0.0f, requests().get(0).getMinUpdateDistanceMeters(), 0);
    // Only in power-save mode does the provider report its interval; the -1 seen further down is
    // the value LbSender treats as absent and leaves out of the post.
    assertEquals(120000, provider.getPowerSaveInterval());

    // At 72 %, above the threshold of 35, the regular interval and the 5 m filter come back.
    batteryChanged(BatteryManager.BATTERY_STATUS_DISCHARGING, 72, 100);
    assertEquals(10000, requests().get(0).getIntervalMillis());
    assertEquals(5.0f, requests().get(0).getMinUpdateDistanceMeters(), 0);
    assertEquals(-1, provider.getPowerSaveInterval());

    // The level counts against its scale: 60 of 200 is 30 %.
    batteryChanged(BatteryManager.BATTERY_STATUS_DISCHARGING, 60, 200);
    assertEquals(120000, requests().get(0).getIntervalMillis());
    // Charging overrides a level of 10 %, restoring the regular interval.
    batteryChanged(BatteryManager.BATTERY_STATUS_CHARGING, 10, 100);
    assertEquals(10000, requests().get(0).getIntervalMillis());
  }

  @Test
  public void lowBatteryRemovesUpdatesUntilItRises() {
    Session.battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 15);
    provider.start(10000, 5, 35, 120000);
    // At 15 % while discharging, start registers no updates at all.
    assertTrue(requests().isEmpty());
    // Rising to 16 % restores the request, so 15 % is the highest level that removes updates.
    batteryChanged(BatteryManager.BATTERY_STATUS_DISCHARGING, 16, 100);
    assertEquals(1, requests().size());
    batteryChanged(BatteryManager.BATTERY_STATUS_DISCHARGING, 15, 100);
    assertTrue(requests().isEmpty());
    // Charging at the same 15 % also restores updates.
    batteryChanged(BatteryManager.BATTERY_STATUS_CHARGING, 15, 100);
    assertEquals(1, requests().size());
  }

  @Test
  public void standstillRequestsOneSingleFix() {
    provider.start(10000, 5, 35, 120000);
    // A fix 100 s in keeps the next check inside the 300 s window.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
    locations.simulateLocation(Session.fix(1, 2));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(280));
    assertEquals(1, requests().size());
    assertEquals(1, fixes.size());
    // No fix for 300 s less 20 s: one single fix is asked for and delivered.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals(2, requests().size());
    locations.simulateLocation(Session.fix(3, 4));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, requests().size());
    // The fix reaches both the regular request and the single-fix request, so the list grows from
    // 1 to 3, and the single request is gone afterwards.
    assertEquals(3, fixes.size());
  }

  @Test
  public void standstillBelowApi30KeepsTheRegularUpdates() {
    // Below API 30 the single fix is asked for with requestSingleUpdate.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
    provider.start(10000, 5, 35, 120000);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(310));
    locations.simulateLocation(Session.fix(3, 4));
    shadowOf(Looper.getMainLooper()).idle();
    // After the standstill fix only the regular request remains, with its interval unchanged.
    assertEquals(1, requests().size());
    assertEquals(10000, requests().get(0).getIntervalMillis());
  }
}
