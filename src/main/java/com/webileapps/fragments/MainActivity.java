/*
 * Builds the Cordova web view by hand in onCreate, then forwards each lifecycle, intent,
 * activity-result, permission and configuration event to the web view or the Cordova interface.
 * All these callbacks use the two fields that onCreate assigns.
 */
package com.webileapps.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONException;

/** The app's start: hosts Cordova on a support FragmentActivity, which the plugins cast their activity to. */
public class MainActivity extends FragmentActivity {
    protected CordovaWebView appView;
    protected CordovaInterfaceImpl cordovaInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        CordovaPreferences prefs = parser.getPreferences();
        // Layers the intent extras onto the config.xml preferences, so a launch intent can
        // override them.
        prefs.setPreferencesBundle(getIntent().getExtras());

        cordovaInterface = new CordovaInterfaceImpl(this);
        // Saved plugin state is restored into the interface first; onCordovaInit below hands it
        // the plugin manager, which exists only after appView.init.
        if (savedInstanceState != null) {
            cordovaInterface.restoreInstanceState(savedInstanceState);
        }
        appView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, prefs));
        // The view is attached before init, and the launch URL is loaded last, after the plugins
        // are set up.
        setContentView(appView.getView());
        appView.init(cordovaInterface, parser.getPluginEntries(), prefs);
        cordovaInterface.onCordovaInit(appView.getPluginManager());
        appView.loadUrlIntoView(parser.getLaunchUrl(), true);
    }

    public CordovaWebView getCordovaWebView() {
        return appView;
    }

    @Override
    protected void onStart() {
        super.onStart();
        appView.handleStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appView.handleResume(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing true as keepRunning keeps the web view's timers running while the activity is
        // paused.
        appView.handlePause(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        appView.handleStop();
    }

    @Override
    protected void onDestroy() {
        // Tears the web view down before the activity's own destroy, the reverse of the start-up
        // order.
        appView.handleDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        appView.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        cordovaInterface.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // A JSONException from the permission handling is only printed, so the activity keeps
            // running.
            cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The interface writes its state into outState before the parent saves, so onCreate can
        // restore it.
        cordovaInterface.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards configuration changes to the registered plugins through the plugin manager.
        appView.getPluginManager().onConfigurationChanged(newConfig);
    }
}
