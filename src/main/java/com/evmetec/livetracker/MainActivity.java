package com.evmetec.livetracker;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity: Cordova's web view and plugin manager, which load the plugins from
 * res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
