/*
 * Connects JavaScript calls to a background location service (LbService) and sends that service's
 * events back to the page. execute takes mExecuteSyncObject and hands each action string to
 * runExecute. The start, stop, pause, resume and configure actions send LbService an intent whose
 * "Command" extra names the step. The plugin also keeps its own mIsRunning and mIsPaused flags
 * instead of asking the service. A LiveData observer, registered on the main thread, receives
 * location, flush and destroy events and changes the same flags under the same lock. Events reach
 * JavaScript only after registerGlobalEventListener has stored a kept callback, and configure must
 * come before start for every setting to reach the service.
 */
package com.evmetec.cordova.locationbeacon;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.lifecycle.Observer;

import java.util.concurrent.TimeoutException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will handle all the plugin interactions
 */
public class LocationBeacon extends CordovaPlugin {

    // Cordova
    private static final String TAG = "LocationBeacon";
    /**
     * Application context, set in pluginInitialize and used for every service intent, settings
     * lookup and settings screen, so these calls don't depend on the activity instance.
     */
    private Context mContext;

    // Run parameters and default values
    private int mConfMinDistance = 5;
    /**
     * Defaults used until configure overrides them. start copies each value into the Start intent
     * as a string, so a change made after start only takes effect on the next start, except
     * sid_key and sid_value.
     */
    private int mConfMinInterval = 10000;
    private int mConfPowerSaveBatteryLevel = 35;
    private int mConfPowerSaveMinInterval = 120;
    private String mConfUrl = "";
    private String mConfSidKey = "";
    private String mConfSidValue = "";
    private String mConfNotificationName = "Location Beacon";
    private String mConfNotificationIcon = "";
    private String mConfNotificationTitle = "Tracking session active";

    // If this is not null, all events should be sent through this (it has keepCallback set)
    private CallbackContext mEventCallbackContext;

    // Required permissions
    private String[] mRequiredPermissions;

    // Executing
    private Object mExecuteSyncObject = new Object();
    /**
     * Only the latest requestPermissions call is remembered; a second request before the first
     * result arrives replaces it, and the earlier callback never gets an answer.
     */
    private CallbackContext mPermissionsCallbackContext;

    // State
    private boolean mIsRunning = false;
    /**
     * Meaningful only while mIsRunning is true; stop and EVENT_DESTROY clear both flags together.
     */
    private boolean mIsPaused = false;

    /**
     * LiveData calls onChanged on the main thread, so the flag changes below take
     * mExecuteSyncObject to stay consistent with execute.
     */
    private Observer<LbService.LbEvent> mServiceEventObserver = new Observer<LbService.LbEvent>() {
        @Override
        public void onChanged(LbService.LbEvent event) {
            switch(event.type)
            {
                case LbService.LbEvent.EVENT_LOCATION:
                {
                    Log.i(TAG, "Received EVENT_LOCATION");
                    // Not locked, because it only reads mEventCallbackContext; emitEvent drops the
                    // event if no listener has registered yet.
                    emitEvent("location", locationToJSON(event.location));
                    break;
                }
                case LbService.LbEvent.EVENT_FLUSHED:
                {
                    Log.i(TAG, "Received EVENT_FLUSHED");
                    synchronized (mExecuteSyncObject) {
                        // A flush that arrives while paused turns the pause into a full stop. For
                        // example, pause sets mIsPaused, the service flushes, and stop sends Stop
                        // and clears both flags; a later resume then sees mIsRunning false and
                        // calls start.
                        if (mIsPaused)
                        {
                            stop();
                        }
                    }
                    break;
                }
                case LbService.LbEvent.EVENT_DESTROY:
                {
                    Log.i(TAG, "Received EVENT_DESTROY");

                    synchronized (mExecuteSyncObject) {
                        // The service ended without a stop from this plugin. Clearing the flags
                        // lets the next start send a fresh Start intent instead of being skipped
                        // because mIsRunning was still true.
                        mIsRunning = false;
                        mIsPaused = false;
                    }
                    break;
                }
            }
        }
    };

    /**
     * Main-thread handler, used because LiveData.observe must be called on the main thread, and to
     * move sendExtraLocation off the worker thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected void pluginInitialize() {
        Log.i(TAG, "pluginInitialize id:" + System.identityHashCode(this));
        super.pluginInitialize();

        // Initialize variables
        mContext = cordova.getActivity().getApplicationContext();
        mEventCallbackContext = null;

        // Listen for service events
        mMainHandler.post(new Runnable() {
            public void run() {
                Log.i(TAG, "Observe livedata id:" + System.identityHashCode(LbService.mLiveData) + " context id:" + System.identityHashCode(mContext));
                // The activity is the lifecycle owner, so LiveData delivers events only while the
                // activity is at least started and removes the observer when the activity is
                // destroyed.
                LbService.mLiveData.observe(cordova.getActivity(), mServiceEventObserver);
            }
        });

        // Initialize permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            mRequiredPermissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        else
            mRequiredPermissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Every action runs while holding mExecuteSyncObject, the same lock the observer and the
     * extra-location post take, so flag changes never interleave.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException{
        synchronized (mExecuteSyncObject) {
            return runExecute(action, args, callbackContext);
        }
    }

    /**
     * Returns false only for an unknown action, which Cordova treats as an invalid action.
     * Asynchronous branches return true before their callback fires, and
     * registerGlobalEventListener sends no result, so its callback stays open for emitEvent.
     */
    private boolean runExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException{
        Log.i(TAG, "execute " + action);

        if (action.equals("start"))
        {
            start();
            callbackContext.success();
        }
        else if (action.equals("stop"))
        {
            stop();
            callbackContext.success();
        }
        else if (action.equals("pause"))
        {
            pause();
            callbackContext.success();
        }
        else if (action.equals("resume"))
        {
            resume();
            callbackContext.success();
        }
        else if (action.equals("configure"))
        {
            try {
                // A missing or non-object first argument throws JSONException here, which is
                // reported as "Configuration error" instead of failing execute.
                configure(args.getJSONObject(0));
                callbackContext.success();
            } catch(JSONException e) {
                callbackContext.error("Configuration error");
            }
        }
        else if (action.equals("registerGlobalEventListener"))
        {
            // Remember this to be able to send events through it
            mEventCallbackContext = callbackContext;
        }
        else if (action.equals("checkStatus"))
        {
            callbackContext.success(checkStatus());
        }
        else if (action.equals("getCurrentLocation"))
        {
            // LbProvider.getCurrentLocation blocks until it has a fix or times out, so it runs on
            // Cordova's thread pool. execute returns, and releases the lock, without waiting for
            // it.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // A missing timeout or maximumAge becomes Integer.MAX_VALUE, and a missing
                    // sendExtra becomes false.
                    int timeout = args.optInt(0, Integer.MAX_VALUE);
                    int maximumAge = args.optInt(1, Integer.MAX_VALUE);
                    boolean sendExtra = args.optBoolean(2, false);

                    Log.i(TAG, "getCurrentLocation thread " + timeout + " " + maximumAge + " " + sendExtra);

                    try {
                        Location location = LbProvider.getCurrentLocation(mContext, timeout, maximumAge);
                        // The caller gets the location first; the optional copy to the service is
                        // queued afterwards and does not affect this reply.
                        callbackContext.success(locationToJSON(location));

                        if (sendExtra)
                        {
                            // sendExtraLocation reads mIsRunning, so it is posted to the main
                            // thread and run under the execute lock instead of on this worker
                            // thread.
                            mMainHandler.post(new Runnable() {
                                public void run() {
                                    synchronized (mExecuteSyncObject) {
                                        sendExtraLocation(location);
                                    }
                                }});
                        }
                    } catch(TimeoutException e) {
                        callbackContext.error("Request timed out");
                    } catch(InterruptedException e) {
                        callbackContext.error("Request was interrupted");
                    } catch(SecurityException e) {
                        callbackContext.error("Request lacks permissions");
                    }
                }});
        }
        else if (action.equals("requestPermissions"))
        {
            // Remember callback
            mPermissionsCallbackContext = callbackContext;

            // The default list is the one built in pluginInitialize, which includes background
            // location from Android 10.
            String[] permissionList = mRequiredPermissions;

            // If android 11+ and precise is asked, request just coarse and fine
            boolean requestPrecise = args.optBoolean(0, false);
            // Only on Android 11+ does a precise request leave background location out, as Android
            // 11 requires background location to be requested separately. For example, API 30 with
            // precise requests coarse and fine, while API 29 with precise still requests all
            // three.
            if (requestPrecise)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    permissionList = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            }


            // Request permissions
            cordova.requestPermissions(this, 0, permissionList);
        }
        else if (action.equals("showAppSettings"))
        {
            // Opens this app's own details page in system settings. NEW_TASK is needed because the
            // intent is started from the application context, not an activity.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setData(Uri.parse("package:" + mContext.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mContext.startActivity(i);
            callbackContext.success();
        }
        else if (action.equals("showSettings"))
        {
            // Same as showAppSettings but opens the top-level settings screen, with no package
            // data.
            Intent i = new Intent(Settings.ACTION_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mContext.startActivity(i);
            callbackContext.success();
        }
        else if (action.equals("minimize"))
        {
            try
            {
                // Launches the home screen, which moves the app to the background without
                // finishing its activity; any launch failure is reported as "Exception".
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                cordova.getActivity().startActivity(i);

                callbackContext.success();
            }
            catch(Exception e)
            {
                callbackContext.error("Exception");
            }

        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * The result is granted only if every entry is granted. For example, [GRANTED, DENIED] gives
     * false, [GRANTED, GRANTED] gives true, and an empty array gives false.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        // Check if all permissions have been granted; an empty result (dialog dismissed) grants none
        boolean isGranted = grantResults.length > 0;
        for (int i : grantResults) {
            if (i == PackageManager.PERMISSION_DENIED) {
                isGranted = false;
                break;
            }
        }

        Log.i(TAG, "onRequestPermissionResult " + isGranted);

        // Answers the callback saved by the last requestPermissions call.
        if(isGranted)
            mPermissionsCallbackContext.success();
        else
            mPermissionsCallbackContext.error("At least one permission was denied by the user");
    }


    // Lifecycle
    public void onPause(boolean multitasking) {
        Log.i(TAG, "onPause");
    }

    public void onResume(boolean multitasking) {
        Log.i(TAG, "onResume");
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    /**
     * Stops the service only if mIsRunning is true. This runs without the execute lock, unlike the
     * other callers of stop.
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        // Stop if running
        stop();

        super.onDestroy();
    }

    /*
     *
     * Internal functionality
     */

    static JSONObject locationToJSON(Location location)
    {
        // Optional fields appear only when the Location reports them. vertical_accuracy also needs
        // API 26+ and an altitude, and a JSONException leaves a partially filled object instead of
        // null.
        JSONObject obj = new JSONObject();
        try {
            obj.put("time", location.getTime());
            obj.put("latitude", location.getLatitude());
            obj.put("longitude", location.getLongitude());
            if (location.hasAccuracy())
                obj.put("accuracy", location.getAccuracy());
            if (location.hasAltitude())
            {
                obj.put("altitude", location.getAltitude());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy())
                    obj.put("vertical_accuracy", location.getVerticalAccuracyMeters());
            }
            if (location.hasSpeed())
                obj.put("speed", location.getSpeed());
            if (location.hasBearing())
                obj.put("bearing", location.getBearing());
        }
        catch(JSONException e) {
            Log.e(TAG, "Error building location JSON object");
        }
        return obj;
    }

    /**
     * Wraps the payload as {name, payload}. keepCallback keeps the single registered JavaScript
     * callback open, so the same listener receives every later event.
     */
    private void emitEvent(String name, JSONObject payload) {

        if (mEventCallbackContext == null)
            return;

        JSONObject obj = new JSONObject();
        try {
            obj.put("payload", payload);
            obj.put("name", name);
        }
        catch(JSONException e) {
            Log.e(TAG, "Error building event");
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
        result.setKeepCallback(true);
        mEventCallbackContext.sendPluginResult(result);
    }

    /**
     * Does nothing if already running, so new settings need stop and start, or configure's limited
     * running update. mIsRunning is set before the service confirms anything.
     */
    private void start() {
        Log.i(TAG, "start");

        if (!mIsRunning)
        {
            // Set running to true
            mIsRunning = true;

            // Build service intent
            Intent intent = new Intent(mContext, LbService.class);
            // The service picks its action from "Command"; numeric settings travel as strings, and
            // strings are passed as they are.
            intent.putExtra("Command", "Start");
            intent.putExtra("min_interval", Integer.toString(mConfMinInterval));
            intent.putExtra("min_distance", Integer.toString(mConfMinDistance));
            intent.putExtra("power_save_battery_level", Integer.toString(mConfPowerSaveBatteryLevel));
            intent.putExtra("power_save_min_interval", Integer.toString(mConfPowerSaveMinInterval));
            intent.putExtra("sid_key", mConfSidKey);
            intent.putExtra("sid_value", mConfSidValue);
            intent.putExtra("url", mConfUrl);
            intent.putExtra("notification_name", mConfNotificationName);
            intent.putExtra("notification_icon", mConfNotificationIcon);
            intent.putExtra("notification_title", mConfNotificationTitle);

            // Start foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mContext.startForegroundService(intent);
            else
                mContext.startService(intent);
        }
    }

    /**
     * Sends Stop through startService and clears both flags at once, without waiting for
     * EVENT_DESTROY.
     */
    private void stop() {
        Log.i(TAG, "stop");

        if (mIsRunning)
        {
            // Send stop through intent
            Intent intent = new Intent(mContext, LbService.class);
            intent.putExtra("Command", "Stop");
            mContext.startService(intent);

            // Set running to false
            mIsRunning = false;
            mIsPaused = false;
        }
    }

    /**
     * Repeated pauses, and pauses while stopped, are ignored, so the service gets at most one
     * Pause per running session until resume.
     */
    private void pause() {
        Log.i(TAG, "pause");

        if (mIsRunning && !mIsPaused)
        {
            // Send pause through intent
            Intent intent = new Intent(mContext, LbService.class);
            intent.putExtra("Command", "Pause");
            mContext.startService(intent);

            mIsPaused = true;
        }
    }

    /**
     * When not running, resume acts as start and uses the current configuration. When running but
     * not paused, it does nothing.
     */
    private void resume() {
        Log.i(TAG, "resume");

        if (mIsRunning)
        {
            if (mIsPaused)
            {
                // Send resume through intent
                Intent intent = new Intent(mContext, LbService.class);
                intent.putExtra("Command", "Resume");
                mContext.startService(intent);

                mIsPaused = false;
            }
        }
        else
        {
            start();
        }
    }

    /**
     * Each opt call falls back to the current value, so keys left out of the object keep earlier
     * settings. optInt also falls back when a value can't be read as a number.
     */
    private void configure(JSONObject obj) throws JSONException{

        Log.i(TAG, "configure");

        // Parse all parameters FROM json and TO local variables
        mConfMinInterval = obj.optInt("min_interval", mConfMinInterval);
        mConfMinDistance = obj.optInt("min_distance", mConfMinDistance);
        mConfPowerSaveBatteryLevel = obj.optInt("power_save_battery_level", mConfPowerSaveBatteryLevel);
        mConfPowerSaveMinInterval = obj.optInt("power_save_min_interval", mConfPowerSaveMinInterval);
        mConfSidKey = obj.optString("sid_key", mConfSidKey);
        mConfSidValue = obj.optString("sid_value", mConfSidValue);
        mConfUrl = obj.optString("url", mConfUrl);
        mConfNotificationName = obj.optString("notification_name", mConfNotificationName);
        mConfNotificationIcon = obj.optString("notification_icon", mConfNotificationIcon);
        mConfNotificationTitle = obj.optString("notification_title", mConfNotificationTitle);

        // Debug
        Log.i(TAG, "min_interval: " + Integer.toString(mConfMinInterval));
        Log.i(TAG, "min_distance: " + Integer.toString(mConfMinDistance));
        Log.i(TAG, "power_save_battery_level: " + Integer.toString(mConfPowerSaveBatteryLevel));
        Log.i(TAG, "power_save_min_interval: " + Integer.toString(mConfPowerSaveMinInterval));
        Log.i(TAG, "sid_key: " + mConfSidKey);
        // The session value is masked so it does not end up in the log
        Log.i(TAG, "sid_value: " + (mConfSidValue == null || mConfSidValue.isEmpty() ? "" : "***"));
        Log.i(TAG, "url: " + mConfUrl);
        Log.i(TAG, "notification_name: " + mConfNotificationName);
        Log.i(TAG, "notification_icon: " + mConfNotificationIcon);
        Log.i(TAG, "notification_title: " + mConfNotificationTitle);

        // While running, only sid_key and sid_value are forwarded, through a RunningConfig
        // command; the other settings wait for the next start.
        if (mIsRunning)
        {
            // Build service intent
            Intent intent = new Intent(mContext, LbService.class);
            intent.putExtra("Command", "RunningConfig");
            intent.putExtra("sid_key", mConfSidKey);
            intent.putExtra("sid_value", mConfSidValue);
            mContext.startService(intent);
        }
    }

    /**
     * The location goes into a Bundle under "data", which is stored as the "location" extra. It is
     * dropped when the plugin thinks the service isn't running.
     */
    private void sendExtraLocation(Location location)
    {
        if (mIsRunning)
        {
            // Build intent
            Intent intent = new Intent(mContext, LbService.class);
            intent.putExtra("Command", "SendExtraLocation");

            // Build bundle put location inside
            Bundle bundle = new Bundle();
            bundle.putParcelable("data", location);
            intent.putExtra("location", bundle);

            // Call service
            mContext.startService(intent);
        }
    }

    /**
     * Checks mRequiredPermissions, so from Android 10 background location is also required for
     * this to return true.
     */
    private boolean hasPermissions() {
        for (String p : mRequiredPermissions)
        {
            if (!cordova.hasPermission(p))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing LOCATION_MODE setting counts as disabled; any mode other than LOCATION_MODE_OFF
     * counts as enabled.
     */
    public boolean locationServicesEnabled() {

        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "LOCATION_MODE setting not found");
            return false;
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Builds a status snapshot of the running flag, permissions, location services and battery. A
     * JSONException is logged and the partly filled object is still returned.
     */
    private JSONObject checkStatus()
    {
        JSONObject obj = new JSONObject();
        try {
            boolean permissionCoarseLocation = cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            boolean permissionFineLocation = cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            obj.put("isRunning", mIsRunning);
            obj.put("hasPermissions", hasPermissions());
            obj.put("hasPermissionCoarseLocation", permissionCoarseLocation);
            obj.put("hasPermissionFineLocation", permissionFineLocation);

            // Background location permission exists from android 10, before that any location permission counts
            boolean permissionBackgroundLocation = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionBackgroundLocation = cordova.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            } else {
                // Before Android 10, background access follows foreground access. For example, API
                // 28 with only fine location granted reports background as true.
                permissionBackgroundLocation = permissionCoarseLocation || permissionFineLocation;
            }
            obj.put("hasPermissionBackgroundLocation", permissionBackgroundLocation);

            // True only when none of the three location permissions is reported. For example, API
            // 30 with nothing granted gives true, and fine alone gives false.
            obj.put("permissionsNotSet", !permissionBackgroundLocation && !permissionCoarseLocation && !permissionFineLocation);

            obj.put("locationServicesEnabled", locationServicesEnabled());

            // The battery percentage comes from LbProvider, the same helper that serves
            // getCurrentLocation.
            obj.put("batteryLevel", LbProvider.getBatteryPercentage(mContext));
            Log.i(TAG, "checkStatus: " + obj.toString());
        }
        catch (JSONException e)
        {
            Log.e(TAG, "JSON exception");
        }

        return obj;
    }
}
