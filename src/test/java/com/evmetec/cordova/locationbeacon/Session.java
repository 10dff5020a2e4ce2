package com.evmetec.cordova.locationbeacon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.evmetec.livetracker.AppRun;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.PluginResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Test helper: the app as it runs, with LbService running the intents that LocationBeacon sends
 * (Robolectric only records them).
 */
class Session {
  final Application application = RuntimeEnvironment.getApplication();
  final ShadowLocationManager locations = shadowOf((LocationManager)application.getSystemService(Context.LOCATION_SERVICE));
  final ActivityController<AppRun> activity = AppRun.launch();
  final AppRun app = activity.get();
  ServiceController<LbService> service;

  Session() {
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    // Loads the plugin before any action, so that the last event of an earlier test, which the
    // static LiveData hands to each new observer, finds no session to end.
    app.plugin("LocationBeacon");
    idle();
  }

  String exec(String action, String argsJson) {
    return app.exec("LocationBeacon", action, argsJson);
  }

  /** Runs the intents sent to LbService so far, in order, and returns their commands. */
  List<String> drive() {
    List<String> commands = new ArrayList<>();
    Intent next;
    while ((next = shadowOf(application).getNextStartedService()) != null) {
      commands.add(next.getStringExtra("Command"));
      if (service == null) {
        service = Robolectric.buildService(LbService.class, next).create().startCommand(0, 1);
      }
      else {
        service.withIntent(next).startCommand(0, 1);
      }
    }
    idle();
    return commands;
  }

  /** Runs the intents sent to LbService, waiting for other threads, until a command has run. */
  List<String> driveUntil(String command) throws InterruptedException {
    List<String> commands = new ArrayList<>();
    await(() -> {
      commands.addAll(drive());
      return commands.contains(command);
    });
    return commands;
  }

  /** Destroys the service, as Android does once it has stopped itself or is killed. */
  void destroyService() {
    service.destroy();
    service = null;
    idle();
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until a condition that other threads bring about holds. */
  void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  /** The last result for a callback id that another thread answers. */
  PluginResult result(String callbackId) throws InterruptedException {
    await(() -> app.last(callbackId) != null);
    return app.last(callbackId);
  }

  static void battery(int status, int level) {
    BatteryManager manager = (BatteryManager)RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE);
    shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, status);
    shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
  }

  static Location fix(double latitude, double longitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }
}
