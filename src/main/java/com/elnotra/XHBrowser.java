/*
 * Shows a URL in one of three ways, chosen by the "mode" option of "open". "external" hands the
 * URL to another app through a VIEW intent, "integrated" launches a custom tab through a bound
 * custom-tabs service, and any other value shows an in-app WebView in a layout added over the
 * activity's content. The callback given to open is stored and reused by sendEvent to send
 * "loadstart" and "exit" events, so the tab and in-app modes keep it open. "close" tears down
 * whichever view is showing. "setTranslations" and "setHeaderColor" store settings that are read
 * the next time a layout is built or a tab is launched.
 */
package com.elnotra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elnotra.vpp.ResourceHelper;
import com.webileapps.fragments.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XHBrowser extends CordovaPlugin {

    /**
     * Tag used for every log line from this plugin.
     */
    private String TAG = "XHBrowser";
    /**
     * layout and inAppWebView are built lazily by openInAppWebView and set back to null by
     * removeBrowserLayout, so a null layout means no in-app browser is showing.
     */
    private RelativeLayout layout;
    private WebView inAppWebView;
    private Button doneButton;
    /**
     * Set when the service binding connects and cleared when it disconnects;
     * openCustomTabWhenReady binds only while this is null.
     */
    private CustomTabsClient customTabsClient;
    /**
     * Non-null while a tab session exists; closeBrowser checks it to decide whether to bring
     * MainActivity forward, and the TAB_HIDDEN callback clears it.
     */
    private CustomTabsSession customTabsSession;
    /**
     * Computed once in pluginInitialize; when false, open turns integrated mode into external.
     */
    private boolean chromeSupported;
    /**
     * Null leaves the custom tab's toolbar at its default color.
     */
    private Integer headerColor;
    private FragmentActivity activity;
    /**
     * Holds the callback from the latest open call; each new open replaces it, so events go to the
     * most recent caller.
     */
    private CallbackContext callbackContext;
    /**
     * Null until setTranslations runs, in which case the default button label is used.
     */
    private JSONObject translations;

    @Override
    public void pluginInitialize() {
        // The cast requires the host activity to be a FragmentActivity; any other activity type
        // throws a ClassCastException here.
        activity = (FragmentActivity) cordova.getActivity();

        try {
            PackageManager pm = cordova.getActivity()
                                       .getApplicationContext()
                                       .getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo("com.android.chrome", 0);
            String version = packageInfo.versionName;
            // Only the major number is kept: "45.0.2454.94" becomes "45", which passes the check
            // of at least 45 below.
            if (version.contains(".")) {
                int dotIndex = version.indexOf('.');
                version = version.substring(0, dotIndex);
            }
            chromeSupported = Integer.valueOf(version) >= 45;
        } catch (Exception e) {
            chromeSupported = false;
        }
    }

    @Override
    public boolean execute(String action, final JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        boolean success = false;
        if (action.equals("open")) {
            this.open(args, callbackContext);
            success = true;
        } else if (action.equals("close")) {
            this.close(args, callbackContext);
            success = true;
        } else if (action.equals("setTranslations")) {
            this.setTranslations(args, callbackContext);
            success = true;
        } else if (action.equals("setHeaderColor")) {
            this.setHeaderColor(args, callbackContext);
            success = true;
        }
        return success;
    }

    private void open(final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        Boolean keepCallback = false;
        final String url = args.getString(0);
        String mode = "";
        // The options object at index 1 is required; if it is missing, getJSONObject throws a
        // JSONException, which execute passes on to Cordova.
        JSONObject options = args.getJSONObject(1);
        this.callbackContext = callbackContext;
        PluginResult result;

        if (options.has("mode")) {
            mode = options.getString("mode");
        }
        result = new PluginResult(PluginResult.Status.OK);

        // Integrated mode falls back to external when the version check in pluginInitialize
        // failed.
        if (mode.equals("integrated") && !chromeSupported) {
            mode = "external";
        }

        try {
            if (mode.equals("external")) {
                this.openExternal(url);
                // External mode sends no later events, so this first result releases the callback.
                keepCallback = false;
            } else if (mode.equals("integrated")) {
                this.openCustomTabWhenReady(url);
                keepCallback = true;
            } else {
                this.openInAppWebView(url);
                keepCallback = true;
            }
        } catch (Exception e) {
            // keepCallback is assigned only after the open call returns, so after a failure it is
            // still false and this error ends the callback.
            result = new PluginResult(PluginResult.Status.ERROR);
        }
        result.setKeepCallback(keepCallback);
        // The in-app view is built later on the UI thread and the tab may wait for a service
        // binding, so OK here means the request was accepted, not that the page has loaded.
        callbackContext.sendPluginResult(result);
    }

    private void openExternal(String url) {
        Uri uri = Uri.parse(url);
        Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, uri);
        this.activity.startActivity(openBrowserIntent);
    }

    private void openCustomTab(final String url) {
        // newSession can return null, and in that case nothing is launched.
        customTabsSession = customTabsClient.newSession(new CustomTabsCallback() {
            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                super.onNavigationEvent(navigationEvent, extras);
                // TAB_HIDDEN marks the tab leaving the screen: the session is cleared and an exit
                // event is sent with keepCallback false, which ends the callback.
                if (navigationEvent == CustomTabsCallback.TAB_HIDDEN) {
                    customTabsSession = null;
                    try {
                        JSONObject event = new JSONObject();
                        event.put("type", "exit");
                        sendEvent(event, false);
                    } catch (JSONException e) {
                        LOG.e(TAG, "JSONObject error");
                    }
                }
            }
        });

        if (customTabsSession != null) {
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(customTabsSession);
            if (headerColor != null) {
                intentBuilder.setToolbarColor(headerColor);
            }
            CustomTabsIntent customTabsIntent = intentBuilder.build();
            // The tab is launched with the Cordova activity as its context and the header color
            // applied if one was set.
            customTabsIntent.launchUrl(cordova.getActivity(), Uri.parse(url));
        }
    }

    private void openCustomTabWhenReady(final String url) {
        if (customTabsClient == null) {
            // Binding is asynchronous: the URL is opened in onCustomTabsServiceConnected once the
            // client arrives, and later calls reuse that client directly.
            CustomTabsClient.bindCustomTabsService(this.cordova.getActivity(),
                    "com.android.chrome", new CustomTabsServiceConnection() {
                        @Override
                        public void onCustomTabsServiceConnected(ComponentName name,
                                                                 CustomTabsClient client) {
                            customTabsClient = client;
                            openCustomTab(url);
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            // Clearing the client makes the next integrated open bind again.
                            customTabsClient = null;
                        }
                    });
        } else {
            this.openCustomTab(url);
        }
    }

    private void openInAppWebView(final String url) {
        // Android requires view work to run on the UI thread, and Cordova does not call execute on
        // that thread.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The layout is built once per open/close cycle; an open while it is already
                // showing only loads the new URL in the existing WebView.
                if (layout == null) {
                    // ResourceHelper is initialised with the activity before any resource id is
                    // looked up by type and name below.
                    ResourceHelper.init(activity);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    layout = (RelativeLayout) inflater.inflate(ResourceHelper.getResourceId
                            ("layout", "xhbrowser"), null);
                    layout.setBackgroundColor(Color.WHITE);
                    ((RelativeLayout) layout.findViewById(ResourceHelper.getResourceId("id", "browserToolbar")))
                            .setBackgroundColor(Color.LTGRAY);
                    doneButton = (Button) layout.findViewById(ResourceHelper.getResourceId
                            ("id", "doneButton"));
                    // The label stays "Done" unless translations were set and contain a "done"
                    // key; a missing key is only logged.
                    String done = "Done";
                    try {
                        if (translations != null) {
                            done = translations.getString("done");
                        }
                    } catch (JSONException e) {
                        LOG.e(TAG, "Done string not found");
                    }
                    doneButton.setText(done);

                    doneButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            closeBrowser();
                        }
                    });

                    // The layout is added over the existing content and fills the whole screen.
                    activity.addContentView(layout, new FrameLayout.LayoutParams(FrameLayout
                            .LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    // showBrowserLayout fades the new layout in while sliding it up from below.
                    showBrowserLayout();
                }

                // The WebView is looked up once per layout, since removeBrowserLayout resets it
                // together with the layout.
                if (inAppWebView == null) {
                    inAppWebView = (WebView) layout.findViewById(ResourceHelper.getResourceId
                            ("id", "inAppWebView"));
                    inAppWebView.setWebViewClient(new InAppWebViewClient());
                    inAppWebView.getSettings().setJavaScriptEnabled(true);
                    // On key-down, the Back key closes the whole browser instead of going back in
                    // the WebView's history.
                    inAppWebView.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                            boolean result = false;
                            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                                closeBrowser();
                                result = true;
                            }
                            return result;
                        }
                    });
                }

                if (inAppWebView != null) {
                    inAppWebView.loadUrl(url);
                }
            }
        });
    }

    private class InAppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every navigation is loaded in this same WebView and true is returned, so links never
            // leave the in-app browser.
            String nextUrl = request.getUrl().toString();
            view.loadUrl(nextUrl);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            try {
                JSONObject event = new JSONObject();
                event.put("type", "loadstart");
                event.put("url", url);
                // keepCallback is true so that the same callback can deliver later events,
                // including the final exit.
                sendEvent(event, true);
            } catch (JSONException e) {
                LOG.e(TAG, "JSONObject error");
            }
        }
    }

    private void close(final JSONArray args, final CallbackContext callbackContext) {
        // The OK is sent at once, before the closing animation finishes and before
        // removeBrowserLayout sends the exit event.
        this.closeBrowser();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private void closeBrowser() {
        // Only the animation is started here; the layout is removed when the animation ends.
        if (this.layout != null) {
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    animateOutBrowser();
                }
            });
        }
        // Starting MainActivity with CLEAR_TOP removes any activities above an existing
        // MainActivity instance in its task, bringing the app back over the tab.
        if (this.customTabsSession != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    private void showBrowserLayout() {
        // The layout starts fully transparent, and the posted runnable runs after the layout pass,
        // so getHeight returns the real height instead of 0.
        layout.setAlpha(0f);
        layout.setVisibility(View.VISIBLE);
        layout.post(new Runnable() {
            public void run() {
                // The layout height is only known once the view has been laid out.
                layout.setTranslationY(layout.getHeight());
                // Over 400 ms the layout fades in and slides from one full height below its place
                // to its final position.
                layout.animate().alpha(1).translationY(0)
                      .setDuration(400).setListener(null);
            }
        });
    }

    private void removeBrowserLayout() {
        if (layout != null) {
            // The layout is detached from its parent and the WebView destroyed, and then the exit
            // event goes out with keepCallback false, which ends the callback.
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
            if (inAppWebView != null) {
                // A destroyed WebView cannot be used again, so the field is cleared and the next
                // open finds a new one in a new layout.
                inAppWebView.destroy();
                inAppWebView = null;
            }
            layout = null;
            try {
                JSONObject event = new JSONObject();
                event.put("type", "exit");
                sendEvent(event, false);
            } catch (JSONException e) {
                LOG.e(TAG, "JSONObject error");
            }
        }
    }

    private void animateOutBrowser() {
        if (layout != null) {
            // This is the reverse of showBrowserLayout; removeBrowserLayout waits until
            // onAnimationEnd.
            layout.animate().alpha(0).translationY(layout.getHeight()).setDuration(400L)
                  .setListener(new AnimatorListenerAdapter() {
                      @Override
                      public void onAnimationEnd(Animator animation) {
                          removeBrowserLayout();
                      }
                  });
        }
    }

    private void sendEvent(JSONObject event, Boolean keep) {
        // Events raised before any open call has stored a callback are dropped.
        if (callbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, event);
            result.setKeepCallback(keep);
            callbackContext.sendPluginResult(result);
            LOG.d(TAG, "Sent event");
        }
    }

    private void setTranslations(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // The whole translations object is replaced; the button label is read only when a layout
        // is built, so a browser already showing keeps its old label.
        this.translations = args.getJSONObject(0);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private void setHeaderColor(final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        String color = args.getString(0);
        // Only the #RRGGBB form is accepted: "#336699" is stored, while "#369" or "#80336699" are
        // skipped and still answered with OK.
        if (color.startsWith("#") && color.length() == 7) {
            headerColor = Color.parseColor(color);
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }
}
