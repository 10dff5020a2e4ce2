/*
 * Wraps the platform LocationManager to deliver location fixes to a LocationBeaconListener, with
 * the update interval adapted to battery state. start stores the settings, reads the battery and
 * either requests updates or, at 15 percent or less, marks itself running without them. A battery
 * receiver registered in the constructor re-plans the request when the level changes the interval
 * or crosses the low-battery limit. A self-rescheduling standstill runnable on the main handler
 * asks for single fixes when regular updates stay silent. Every fix passes through
 * onLocationChanged, which stamps the time that runnable checks; getCurrentLocation is a separate
 * static one-shot lookup.
 */
package com.evmetec.cordova.locationbeacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Implements both LocationListener and Consumer so the same object receives regular updates and,
 * on API 30+, getCurrentLocation results.
 */
public class LbProvider implements LocationListener, Consumer<Location> {

  private static final String TAG = "LocationBeaconProvider";
  /**
   * Battery percentage at or below which location updates are removed entirely, whatever the
   * power-save settings.
   */
  private static final int kLowBatteryLevel = 15;

  private Handler mMainHandler = new Handler(Looper.getMainLooper());
  private Timer mRunningTimer = null;
  private boolean mIsRunning = false;
  private boolean mLowPowerStop = false;
  private LocationManager mLocationManager;
  /**
   * Same object as this, needed inside the anonymous runnable and listener where this refers to
   * them.
   */
  private LbProvider mSelf;
  private Context mContext;
  private BroadcastReceiver mBatteryEventReceiver;
  private Runnable mStandstillTimerRunnable;
  private LocationBeaconListener mListener;

  private int mPowerSaveBatteryLevel = 0;
  private long mPowerSaveMinInterval = 0;
  private long mNormalMinInterval = 0;
  private int mMinDistance = 0;
  /**
   * The interval actually requested; the battery receiver compares against it to decide whether a
   * restart is needed.
   */
  private long mCurrentMinInterval = 0;
  private String mLastProvider = null;
  /**
   * Wall-clock time of the last fix or of the last start; the standstill runnable measures silence
   * from it.
   */
  private long mLastLocationTimestamp = 0;
  private long mLastStandstillTimerCallbackTimestamp = 0;
  /**
   * Only used to limit battery logging to level changes.
   */
  private float mLastBatteryLevel = 0;


  public LbProvider(Context context, LocationBeaconListener listener) {
    mContext = context;
    mListener = listener;
    mSelf = this;
    mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

    // Runs on the main looper, first 30 s after performStart and then at delays it picks itself;
    // stop removes the pending post, and a run that finds mIsRunning false returns without
    // rescheduling, which ends the chain.
    mStandstillTimerRunnable = new Runnable() {
      @Override
      public void run() {
        long newTime = System.currentTimeMillis();
        long sinceLast = (newTime - mLastStandstillTimerCallbackTimestamp) / 1000;
        mLastStandstillTimerCallbackTimestamp = newTime;
        if (!mIsRunning) {
          Log.i(TAG, "Standstill timer callback (seconds since last: " + sinceLast + "). Not running, quitting");
          return;
        }
        // The check period is at least 5 minutes, or the requested interval when that is longer.
        long minUpdateInterval = 300000;
        if (mCurrentMinInterval >= minUpdateInterval) {
          minUpdateInterval = mCurrentMinInterval;
        }
        long sinceLastUpdateMsecs = (newTime - mLastLocationTimestamp);
        long nextOneInMsecs = minUpdateInterval;
        // Example with a 300000 ms period: 100000 ms since the last fix schedules the next check
        // in 200000 ms, when the period would run out; 290000 ms passes the 280000 ms margin, so a
        // single fix is requested and the next check is a full period later.
        if (sinceLastUpdateMsecs <= minUpdateInterval - 20000) {
          nextOneInMsecs -= sinceLastUpdateMsecs;
        }
        else {
          Log.i(TAG, "Requesting single location");
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // With no provider recorded nothing is requested, yet the runnable is still
            // rescheduled below.
            if (mLastProvider != null) {
              try {
                // The result comes back through accept on the main executor, where a null result
                // is dropped.
                mLocationManager.getCurrentLocation(mLastProvider, null, mContext.getMainExecutor(), mSelf);
              }
              catch(SecurityException e) {
                Log.e(TAG, "Standstill SecurityException");
              }
            }
          }
          else {
            // Before API 30 the single fine-accuracy fix is chosen by criteria rather than from
            // mLastProvider.
            Criteria crit = new Criteria();
            crit.setAccuracy(Criteria.ACCURACY_FINE);
            try {
              // A listener of its own, as a request for mSelf would replace its regular updates.
              mLocationManager.requestSingleUpdate(crit, new SingleLocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                  mSelf.onLocationChanged(location);
                }
              }, Looper.getMainLooper());
            }
            catch(SecurityException e) {
              Log.e(TAG, "Standstill SecurityException");
            }
          }
        }
        Log.i(TAG, "Standstill timer callback (seconds since last: " + sinceLast + ", seconds to next " + nextOneInMsecs/1000 + ")");
        // reschedule next simulated update
        mMainHandler.postDelayed(this, nextOneInMsecs);
      }
    };

    // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current state right after
    // registering; with mIsRunning still false that first call returns at once.
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
    mBatteryEventReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        adaptToBatteryStatus(intent);
      }
    };
    // Stays registered for the object's whole life; destroy is the only place it is unregistered.
    mContext.registerReceiver(mBatteryEventReceiver, filter);
  }


  /**
   * Picks the best enabled provider with fine accuracy and speed; on API 31+ GPS replaces that
   * choice whenever the device lists it among all providers, enabled or not. Null means no
   * provider was found.
   */
  private static String getBestProvider(LocationManager locMgr) {
    Criteria crit = new Criteria();
    crit.setAltitudeRequired(false);
    crit.setBearingRequired(false);
    crit.setSpeedRequired(true);
    crit.setCostAllowed(true);
    crit.setAccuracy(Criteria.ACCURACY_FINE);
    crit.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
    crit.setPowerRequirement(Criteria.POWER_HIGH);

    String provider = locMgr.getBestProvider(crit, true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (locMgr.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
        provider = LocationManager.GPS_PROVIDER;
      }
    }

    return provider;
  }


  /**
   * A level at or below the threshold selects the power-save interval: level 35 with threshold 35
   * gives power-save, while 200 from a charging device gives the normal interval for any threshold
   * below 200.
   */
  private long getMinInterval(int batteryLevel) {
    return batteryLevel <= mPowerSaveBatteryLevel ? mPowerSaveMinInterval : mNormalMinInterval;
  }


  /**
   * Ignoring broadcasts while not running keeps a stopped provider from restarting itself.
   */
  private void adaptToBatteryStatus(Intent intent) {
    if (!mIsRunning) {
      return;
    }

    // only a battery that is not charging reports its real level, otherwise 200 is used
    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    float percentage = 200;
    if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING || status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
      int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // Example: level 30 on scale 100 gives 30.0; the float division keeps fractions for other
      // scales.
      percentage = (float)(100 * level) / scale;
    }

    if (percentage != mLastBatteryLevel) {
      mLastBatteryLevel = percentage;
      Log.i(TAG, "Battery level " + percentage);
    }

    // At 15 percent or below updates are removed but mIsRunning stays true, so later broadcasts
    // can still restart them.
    if (percentage <= kLowBatteryLevel) {
      if (!mLowPowerStop) {
        Log.w(TAG, "Stopping location updates due to low power");
        // the standstill timer is left running here

        try {
          mLocationManager.removeUpdates(this);
        }
        catch(SecurityException e) {
          Log.e(TAG, "stop SecurityException");
        }
        // The flag makes this block run once per low-power stretch and forces a restart once the
        // level recovers.
        mLowPowerStop = true;
      }
    }
    else {
      // The level is truncated before comparing with the integer threshold, so 35.9 counts as 35.
      long newMinInterval = getMinInterval((int)percentage);
      // Restarting only on an interval change or after a low-power stop avoids re-requesting
      // updates on every broadcast.
      if (newMinInterval != mCurrentMinInterval || mLowPowerStop) {
        if (mLowPowerStop) {
          Log.i(TAG, "Restarting after low power stop");
        }
        else {
          Log.i(TAG, "Changing min interval to " + newMinInterval);
        }
        // stop clears mIsRunning and mLowPowerStop and removes the timer post; the new interval is
        // set after it and before performStart, which reads it.
        stop();
        mCurrentMinInterval = newMinInterval;
        performStart();
      }
    }
  }


  // returns true if it actually started
  private boolean performStart() {
    // The provider is chosen afresh on each start, so a battery-driven restart may switch
    // providers; the choice is kept for the standstill runnable.
    mLastProvider = getBestProvider(mLocationManager);
    try {
      if (mLastProvider != null) {
        // with a running interval of 60s or more no distance limit is set for the callbacks
        float distance = (mCurrentMinInterval < 60000) ? mMinDistance : 0.0f;
        // Example: 10000 ms with 50 m requests 50 m; 120000 ms requests 0.
        Log.i(TAG, "requesting location updates from provider: " + mLastProvider
                + "; min_time: " + mCurrentMinInterval + "; min_distance: " + distance);
        // Starting the clock here makes the standstill runnable measure silence from the request,
        // not from an older fix.
        mLastLocationTimestamp = System.currentTimeMillis();
        mLocationManager.requestLocationUpdates(mLastProvider, mCurrentMinInterval, distance, this);

        mLastStandstillTimerCallbackTimestamp = mLastLocationTimestamp;
        // First standstill check 30 s after start; the runnable sets its later delays itself.
        mMainHandler.postDelayed(mStandstillTimerRunnable, 30000);

        // Reached only if the request did not throw; with no provider or a SecurityException the
        // return value is whatever mIsRunning already held.
        mIsRunning = true;
      }
      else {
        Log.e(TAG, "No location provider");
      }
    }
    catch(SecurityException e) {
      Log.e(TAG, "start SecurityException");
    }
    return mIsRunning;
  }


  /**
   * When already running it returns true and keeps the earlier settings, so new settings need stop
   * first. Otherwise it stores them, derives the interval from the current battery level and
   * either starts or enters the low-power state.
   */
  public boolean start(long minTimeMsec, int minDistanceMeters, int powerSaveBatteryLevel, long powerSaveMinIntervalMsecs) {
    if (mIsRunning) {
      return true;
    }

    Log.i(TAG, "start minTimeMs: " + minTimeMsec + "; minDistanceM: " + minDistanceMeters
            + "; powerSaveBatteryLevel: " + powerSaveBatteryLevel + "; powerSaveMinIntervalMs: " + powerSaveMinIntervalMsecs);

    mLastBatteryLevel = 0;
    mLowPowerStop = false;
    mPowerSaveBatteryLevel = powerSaveBatteryLevel;
    mMinDistance = minDistanceMeters;
    mNormalMinInterval = minTimeMsec;
    mPowerSaveMinInterval = powerSaveMinIntervalMsecs;

    // 200 when the battery is charging or full, so a charging device never starts in power-save or
    // low-power mode.
    int pct = getBatteryPercentage(mContext);
    mCurrentMinInterval = getMinInterval(pct);

    if (pct > kLowBatteryLevel) {
      performStart();
    }
    else {
      // Neither updates nor the standstill runnable start here; a later battery broadcast above 15
      // percent restarts through adaptToBatteryStatus.
      Log.w(TAG, "not requesting updates due to low battery " + pct);
      mLowPowerStop = true;
      mIsRunning = true;
    }

    return mIsRunning;
  }


  /**
   * Does nothing when not running; otherwise removes updates and the pending standstill check and
   * clears both state flags, while the battery receiver stays registered but ignores broadcasts
   * until the next start.
   */
  public void stop() {
    if (!mIsRunning) {
      return;
    }

    Log.i(TAG, "stop");
    try {
      mLocationManager.removeUpdates(this);
    }
    catch(SecurityException e) {
      Log.e(TAG, "stop SecurityException");
    }

    mMainHandler.removeCallbacks(mStandstillTimerRunnable);

    if (mRunningTimer != null) {
      mRunningTimer.cancel();
      mRunningTimer = null;
    }

    mLowPowerStop = false;
    mIsRunning = false;
  }


  /**
   * Stops and unregisters the battery receiver; the provider is not started again.
   */
  public void destroy() {
    stop();
    mContext.unregisterReceiver(mBatteryEventReceiver);
  }


  /**
   * Returns the power-save interval in ms only while running with power-save enabled (threshold
   * above 0) and that interval in use, else -1. The test compares values, so equal normal and
   * power-save intervals count as power-save.
   */
  public long getPowerSaveInterval() {
    if (mIsRunning && mPowerSaveBatteryLevel > 0 && mCurrentMinInterval == mPowerSaveMinInterval) {
      return mPowerSaveMinInterval;
    }
    return -1;
  }

  @Override
  public void accept(Location location) {
    // called when we specifically request a single update
    if (location == null) {
      Log.i(TAG, "Location consumer got null location, ignoring");
      return;
    }

    // Non-null results join the regular path, so they also reset the standstill clock.
    onLocationChanged(location);
  }


  @Override
  public void onLocationChanged(Location location) {
    long newTime = System.currentTimeMillis();
    long sinceLast = (newTime - mLastLocationTimestamp) / 1000;
    Log.i(TAG, "onLocationChanged (seconds since last: " + sinceLast + ")");
    // Every fix resets the timestamp the standstill runnable reads, which is how regular updates
    // hold back single requests.
    mLastLocationTimestamp = newTime;

    mListener.onLocation(location);
  }


  @Override
  public void onLocationChanged(List<Location> locations) {
    long newTime = System.currentTimeMillis();
    long sinceLast = (newTime - mLastLocationTimestamp) / 1000;
    Log.i(TAG, "onLocationChanged list (seconds since last: " + sinceLast + ")");
    mLastLocationTimestamp = newTime;

    // A batched delivery counts as one fix for the standstill clock; its locations are forwarded
    // one by one in list order.
    for (Location location : locations) {
      mListener.onLocation(location);
    }
  }


  @Override
  public void onProviderDisabled(String provider) {
    Log.i(TAG, "onProviderDisabled provider: " + provider);
  }

  @Override
  public void onProviderEnabled(String provider) {
    Log.i(TAG, "onProviderEnabled provider: " + provider);
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    Log.i(TAG, "onStatusChanged");
  }

  @Override
  public void onFlushComplete(int requestCode) {
    Log.i(TAG, "onFlushComplete requestCode: " + requestCode);
  }

  /**
   * Collects one fix for getCurrentLocation: whichever callback fires stores the location,
   * possibly null from getCurrentLocation, and releases the one-count latch the caller waits on.
   * The standstill runnable subclasses it and overrides onLocationChanged to forward the fix
   * instead.
   */
  static class SingleLocationListener implements LocationListener, Consumer<Location> {

    Location mLocation = null;
    final CountDownLatch mBarrier = new CountDownLatch(1);

    @Override
    public void onLocationChanged(Location location) {
      mLocation = location;
      mBarrier.countDown();
    }

    @Override
    public void accept(Location location) {
      mLocation = location;
      mBarrier.countDown();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
  }


  /**
   * Capacity percentage 0-100 while discharging or not charging; 200 in any other status, well
   * above the 15 percent low-battery limit.
   */
  public static int getBatteryPercentage(Context context) {
    BatteryManager bm = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
    int status = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
    if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING || status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
      return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
    return 200;
  }


  /**
   * Blocking one-shot lookup that throws SecurityException when no provider is found and
   * TimeoutException when no fix arrives within timeout ms. Results are delivered on the main
   * looper, so a call on the main thread would block their delivery until the timeout.
   */
  public static Location getCurrentLocation(Context context, int timeout, int maximumAge) throws InterruptedException, TimeoutException, SecurityException {
    LocationManager locMgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    String provider = getBestProvider(locMgr);
    if (provider == null) {
      Log.i(TAG, "null provider");
      throw new SecurityException();
    }

    // A maximumAge of 0 or less always forces a fresh request; a cached fix 5000 ms old with
    // maximumAge 10000 is returned as is.
    if (maximumAge > 0) {
      Location last = locMgr.getLastKnownLocation(provider);
      if (last != null) {
        long age = System.currentTimeMillis() - last.getTime();
        if (age <= maximumAge) {
          Log.i(TAG, "getCurrentLocation: using last location (" + age + " ms old).");
          return last;
        }
      }
    }

    boolean useCurrentLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

    SingleLocationListener listener = new SingleLocationListener();
    CancellationSignal cancel = null;
    if (useCurrentLocation) {
      cancel = new CancellationSignal();
      locMgr.getCurrentLocation(provider, cancel, context.getMainExecutor(), listener);
    }
    else {
      Criteria crit = new Criteria();
      crit.setAccuracy(Criteria.ACCURACY_FINE);
      locMgr.requestSingleUpdate(crit, listener, Looper.getMainLooper());
    }
    // The wait result is ignored and the null check below decides, so a null location delivered by
    // getCurrentLocation is reported as a timeout too.
    listener.mBarrier.await(timeout, TimeUnit.MILLISECONDS);

    // Cleanup runs whether or not a fix came, so no request stays pending after return.
    if (!useCurrentLocation) {
      locMgr.removeUpdates(listener);
    }
    else {
      if (!cancel.isCanceled()) {
        cancel.cancel();
      }
    }

    if (listener.mLocation == null) {
      Log.i(TAG, "getCurrentLocation: timeout");
      throw new TimeoutException();
    }
    Log.i(TAG, "getCurrentLocation: got new location");
    return listener.mLocation;
  }

}
