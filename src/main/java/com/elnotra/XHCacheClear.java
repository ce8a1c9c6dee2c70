/*
 * Runs a single "clear" action that empties the Cordova web view's cache and then its cookies on
 * the UI thread, reporting OK, or ERROR if either step throws.
 */
package com.elnotra;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class XHCacheClear extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean success = false;
        if (action.equals("clear")) {
            this.clearCacheAndCookies(callbackContext);
            success = true;
        }
        return success;
    }

    private void clearCacheAndCookies(final CallbackContext callbackContext) {
        // The web view must be used on the UI thread, so execute returns true at once and the
        // result reaches the callback later.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Cookies are cleared only if clearing the cache did not throw, since an
                    // exception jumps straight to the error result.
                    webView.clearCache();
                    webView.getCookieManager().clearCookies();
                    PluginResult result = new PluginResult(PluginResult.Status.OK);
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                } catch (Exception e) {
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
            }
        });
    }
}
