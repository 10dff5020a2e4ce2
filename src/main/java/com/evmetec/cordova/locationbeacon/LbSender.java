package com.evmetec.cordova.locationbeacon;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts each fix as a JSON object to the configured URL. Posts go out one at a time, in the order
 * given, on the sender's own background thread; a failed post is logged and dropped.
 */
public class LbSender {

  private static final String TAG = "LocationBeaconSender";

  private Context mContext;
  private String mUrl;
  private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

  public LbSender(Context context, String url) {
    mContext = context;
    mUrl = url;
  }


  public void postLocation(String sidKey, String sidValue, Location location, boolean sendBatteryInfo, long powerSaveInterval) {
    JSONObject obj = LocationBeacon.locationToJSON(location);
    try {
      if (sidKey != null && !sidKey.isEmpty()) {
        obj.put(sidKey, sidValue);
      }
      if (sendBatteryInfo) {
        obj.put("battery", LbProvider.getBatteryPercentage(mContext));
      }
      if (powerSaveInterval != -1) {
        obj.put("power_save_interval", powerSaveInterval);
      }
    }
    catch(JSONException e) {
      Log.e(TAG, "Error building post body");
    }
    String body = obj.toString();
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        post(body);
      }
    });
  }


  /**
   * The listener hears once, after every post queued before this call has been sent or dropped.
   */
  public void registerListenerForOneFlush(LbFlushListener listener) {
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        listener.onFlushComplete();
      }
    });
  }


  /**
   * Posts already queued still go out, then the thread ends.
   */
  public void shutdown() {
    mExecutor.shutdown();
  }


  private void post(String body) {
    try {
      HttpURLConnection conn = (HttpURLConnection)new URL(mUrl).openConnection();
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      conn.setDoOutput(true);
      OutputStream out = conn.getOutputStream();
      out.write(body.getBytes(StandardCharsets.UTF_8));
      out.close();
      int status = conn.getResponseCode();
      conn.disconnect();
      if (status >= 300) {
        Log.e(TAG, "post failed with status " + status);
      }
    }
    catch(IOException e) {
      Log.e(TAG, "post failed: " + e);
    }
  }
}
