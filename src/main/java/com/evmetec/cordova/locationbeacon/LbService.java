/*
 * Foreground service that owns one LbProvider and turns its fixes into posts through an LbSender
 * and events on the static LiveData. Clients drive it with intents whose String extra Command
 * selects start with a configuration, stop, pause, resume, a new session key and value, or an
 * extra location post. Start shows the ongoing notification and creates a sender when a URL is
 * given; Stop tears down provider, sender and notification and ends the service, whose onDestroy
 * releases the provider and broadcasts EVENT_DESTROY. Pause stops the provider but keeps sender
 * and notification.
 */
package com.evmetec.cordova.locationbeacon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

public class LbService extends Service implements LocationBeaconListener {

        /**
         * Only EVENT_LOCATION carries a location; flush and destroy events leave it null.
         */
        public class LbEvent {
      public static final int EVENT_LOCATION = 1;
      public static final int EVENT_FLUSHED = 2;
      public static final int EVENT_DESTROY = 3;

      public int type;
      public Location location;

      public LbEvent(int eventType) {
        type = eventType;
        location = null;
      }

      public LbEvent(Location loc) {
        type = EVENT_LOCATION;
        location = loc;
      }
    }

  /**
   * Static, so observers in the process see events from whichever service instance posts them.
   */
  public static final MutableLiveData<LbEvent> mLiveData = new MutableLiveData<>();
  private static final String TAG = "LocationBeaconService";
  private static final String NOTIFICATION_CHANNEL_ID = "LocationBeaconService";

  private Context mContext;
  private LbProvider mLbProvider;
  private LbSender mLbSender = null;

  /**
   * Session key and value passed with every post; set by Start and RunningConfig.
   */
  private String mConfSidKey = "";
  private String mConfSidValue = "";

  /**
   * Defaults until a Start supplies values; Resume reuses whatever was stored last.
   */
  private int mMinTimeMs = 10000;
  private int mMinDistanceM = 50;

  /**
   * Seconds, converted to ms before reaching the provider.
   */
  private int mPowerSaveMinIntervalS = 120;
  private int mPowerSaveBatteryLevel = 35;
  private int NOTIFICATION = 1;
  /**
   * Time of the last post carrying battery info; the initial 0 makes the first fix include it.
   */
  private long mLastPostBatteryTimestamp = 0;

  @Override
  public void onCreate() {
    mContext = getApplicationContext();
    Log.i(TAG, "onCreate id:" + System.identityHashCode(this)
              + " context id:" + System.identityHashCode(mContext)
              + " livedata id:" + System.identityHashCode(mLiveData));
    // One provider per service instance; its constructor registers the battery receiver, which
    // onDestroy releases.
    mLbProvider = new LbProvider(mContext, this);
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent comes when the system restarts the sticky service; with no configuration to
    // start from, the service stops itself.
    if (intent == null) {
      Log.i(TAG, "onStartCommand null id:" + System.identityHashCode(this));
      stop();
      return START_STICKY;
    }

    Bundle bundle = intent.getExtras();
    // Each command intent must carry extras with a String Command; numeric settings arrive as
    // strings and are parsed below.
    String command = (String)bundle.get("Command");
    Log.i(TAG, "onStartCommand " + command + " id:" + System.identityHashCode(this));

    if (command.equals("Start")) {
      mMinTimeMs = Integer.parseInt((String)bundle.get("min_interval"));
      mMinDistanceM = Integer.parseInt((String)bundle.get("min_distance"));
      mPowerSaveMinIntervalS = Integer.parseInt((String)bundle.get("power_save_min_interval"));
      mPowerSaveBatteryLevel = Integer.parseInt((String)bundle.get("power_save_battery_level"));

      String url = (String)bundle.get("url");
      mConfSidKey = (String)bundle.get("sid_key");
      mConfSidValue = (String)bundle.get("sid_value");
      String notificationChannelName = (String)bundle.get("notification_name");
      String notificationIcon = (String)bundle.get("notification_icon");
      String notificationTitle = (String)bundle.get("notification_title");
      // On API 26+ the channel must exist before the notification that names it is shown.
      createNotificationChannel(notificationChannelName);
      showNotification(notificationIcon, notificationTitle);
      // An empty or missing URL keeps the current sender, or none.
      if (url != null && !url.equals("")) {
        if (mLbSender != null) {
          mLbSender.shutdown();
        }
        mLbSender = new LbSender(mContext, url);
      }
      // Example: 120 s becomes 120000 ms; the long cast keeps large values from overflowing int.
      long powerSaveMinIntervalMsec = (long)mPowerSaveMinIntervalS * 1000;
      // start ignores these values while the provider is already running, so a repeated Start only
      // refreshes notification, sender and session settings.
      mLbProvider.start(mMinTimeMs, mMinDistanceM, mPowerSaveBatteryLevel, powerSaveMinIntervalMsec);
    }
    else if (command.equals("Stop")) {
      stop();
    }
    else if (command.equals("Pause")) {
      // The notification and sender stay; FlushListener turns the flush completion into an
      // EVENT_FLUSHED broadcast.
      mLbProvider.stop();
      if (mLbSender != null) {
        mLbSender.registerListenerForOneFlush(new FlushListener());
      }
    }
    else if (command.equals("Resume")) {
      long powerSaveMinIntervalMsec = (long)mPowerSaveMinIntervalS * 1000;
      mLbProvider.start(mMinTimeMs, mMinDistanceM, mPowerSaveBatteryLevel, powerSaveMinIntervalMsec);
    }
    else if (command.equals("RunningConfig")) {
      mConfSidKey = (String)bundle.get("sid_key");
      mConfSidValue = (String)bundle.get("sid_value");
    }
    else if (command.equals("SendExtraLocation")) {
      Bundle locationBundle = (Bundle)bundle.get("location");
      Location loc = locationBundle.getParcelable("data");
      if (mLbSender != null) {
        mLastPostBatteryTimestamp = System.currentTimeMillis();
        // Always includes battery info and resets its timer, so a regular post within the next 480
        // s goes without it; extra locations are not broadcast as events.
        mLbSender.postLocation(mConfSidKey, mConfSidValue, loc, true, mLbProvider.getPowerSaveInterval());
      }
    }

    // If we get killed, after returning from here, restart
    return START_STICKY;
  }


  @Override
  public void onDestroy() {
    Log.i(TAG, "onDestroy");
    // Also reached when Android stops the service without a Stop command.
    mLbProvider.destroy();
    // destroy also unregisters the battery receiver, so this provider is not started again.
    if (mLbSender != null) {
      mLbSender.shutdown();
      mLbSender = null;
    }
    broadcast(new LbEvent(LbEvent.EVENT_DESTROY));

    super.onDestroy();
  }


  @Override
  public IBinder onBind(Intent intent) {
    Log.i(TAG, "onBind");
    return mBinder;
  }


  @Override
  public void onLocation(Location location) {
    if (mLbSender != null) {
      boolean sendBatteryInfo = false;
      long now = System.currentTimeMillis();
      // Battery info rides on at most one post per 480 s: with the last at t, a fix at t+300 s
      // goes without it and one at t+481 s carries it.
      if (now > mLastPostBatteryTimestamp + (480 * 1000) ) {
        mLastPostBatteryTimestamp = now;
        sendBatteryInfo = true;
      }
      mLbSender.postLocation(mConfSidKey, mConfSidValue, location, sendBatteryInfo, mLbProvider.getPowerSaveInterval());
    }

    // The event is broadcast whether or not a sender exists.
    broadcast(new LbEvent(location));
  }


  private class FlushListener implements LbFlushListener {
    @Override
    public void onFlushComplete() {
      broadcast(new LbEvent(LbEvent.EVENT_FLUSHED));
    }
  }


  private final IBinder mBinder = new LocalBinder();
  /**
   * Same-process clients get the service object directly; getService is package-private.
   */
  public class LocalBinder extends Binder {
      LbService getService() {
        return LbService.this;
      }
  }


  /**
   * stopSelf leads to onDestroy, which destroys the provider and broadcasts EVENT_DESTROY; the
   * sender is already null by then.
   */
  private void stop() {
    mLbProvider.stop();
    if (mLbSender != null) {
      mLbSender.shutdown();
      mLbSender =  null;
    }
    stopForeground(true);
    stopSelf();
  }


  private void broadcast(LbEvent event) {
    Log.i(TAG, "broadcast " + event.type);
    // Without an active observer the event is dropped, not kept for later ones; postValue hands it
    // to the main thread, where values posted in quick succession collapse to the latest.
    if (mLiveData.hasActiveObservers()) {
      mLiveData.postValue(event);
    }
  }


  /**
   * Skipped below API 26, where notifications have no channels.
   */
  private void createNotificationChannel(String notificationChannelName) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel serviceChannel = new NotificationChannel(
          NOTIFICATION_CHANNEL_ID,
          notificationChannelName,
          NotificationManager.IMPORTANCE_LOW
      );

      NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(serviceChannel);
    }
  }


  private void showNotification(String notificationIcon, String notificationTitle) {
    Log.i(TAG, "showNotification");
    Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
    // Tapping the notification opens the app's launch activity.
    PendingIntent mainActivityIntent = PendingIntent.getActivity(mContext, 0, launchIntent, 0);
    int smallIcon = android.R.drawable.ic_menu_mylocation;
    // An unknown drawable name makes getIdentifier return 0, which keeps the default icon.
    if (notificationIcon != null && !notificationIcon.isEmpty()) {
      Context appContext = mContext.getApplicationContext();
      int iconId = appContext.getResources().getIdentifier(notificationIcon, "drawable", appContext.getPackageName());
      if (iconId != 0) {
        smallIcon = iconId;
      }
    }

    Notification.Builder nb = new Notification.Builder(this)
      .setContentTitle(notificationTitle)
      .setContentIntent(mainActivityIntent)
      .setSmallIcon(smallIcon);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nb.setChannelId(NOTIFICATION_CHANNEL_ID);
    }

    Notification notification = nb.build();
    // Ongoing and no-clear flags keep the user from dismissing the notification while the service
    // runs.
    notification.flags |= Notification.FLAG_ONGOING_EVENT
                        | Notification.FLAG_NO_CLEAR
                        | Notification.FLAG_FOREGROUND_SERVICE;

    // Send the notification.
    startForeground(NOTIFICATION, notification);
  }

}
