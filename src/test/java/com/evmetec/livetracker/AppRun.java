package com.evmetec.livetracker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: MainActivity as the app runs it, whose web view records what the plugins send back
 * to JavaScript, keyed by callback id.
 */
public class AppRun extends MainActivity {
    public final Map<String, List<PluginResult>> results = new ConcurrentHashMap<>();

    @Override
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine()) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.computeIfAbsent(callbackId, k -> new CopyOnWriteArrayList<>()).add(result);
                super.sendPluginResult(result, callbackId);
            }
        };
    }

    public static ActivityController<AppRun> launch() {
        ActivityController<AppRun> controller = Robolectric.buildActivity(AppRun.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Calls a plugin as Cordova's JavaScript bridge does; returns the callback id. */
    public String exec(String service, String action, String argsJson) {
        String callbackId = service + action + results.size() + System.nanoTime();
        appView.getPluginManager().exec(service, action, callbackId, argsJson);
        shadowOf(Looper.getMainLooper()).idle();
        return callbackId;
    }

    public Object plugin(String service) {
        return appView.getPluginManager().getPlugin(service);
    }

    /** The last result sent for a callback id, or null. */
    public PluginResult last(String callbackId) {
        List<PluginResult> list = results.get(callbackId);
        return list == null ? null : list.get(list.size() - 1);
    }
}
