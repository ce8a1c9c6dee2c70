package com.elnotra.vpp;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova entry point of the camera pager: each JS action is dispatched here and the overlay's
 * work is posted to the activity's UI thread. Events go back on the callback kept from create.
 */
public class VPPPlugin extends CordovaPlugin implements JsEventSender {
	private VideoPagerOverlay overlay;
	private CallbackContext callbackContext;

	/**
	 * Arguments are read by position, and a missing one throws JSONException. Returning false
	 * makes Cordova report an unknown action.
	 */
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		if (action.equals("create")) {
			create(data.getJSONArray(0), data.getString(1), data.getString(2), data.getInt(3), data.getInt(4), data.getInt(5), data.getInt(6), data.getBoolean(7), callbackContext);
		} else if (action.equals("setData")) {
			setData(data.getJSONArray(0));
		} else if (action.equals("setShown")) {
			setShown(data.getBoolean(0));
		} else if (action.equals("setLocales")) {
			CameraVideoFragment.localeStrings = data.getJSONObject(0);
		} else if (action.equals("setTimeZoneOffset")) {
			VideoPagerAdapter.setTimeZoneOffset(data.getInt(0));
		} else {
			return false;
		}

		return true;
	}

	/**
	 * setLocales must have run first: the pages read the labels while they are built.
	 */
	private void create(final JSONArray cameraData, final String userId, final String appKey, final int top, final int left, final int width, final int height, final boolean shown, final CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
		final VPPPlugin plugin = this;
		cordova.getActivity().runOnUiThread(new Runnable() { public void run() {
			try {
				overlay = new VideoPagerOverlay((FragmentActivity) cordova.getActivity(), cameraData, userId, appKey, top, left, width, height, plugin, shown);
			} catch (JSONException e) {
				callbackContext.error(e.getMessage());
			}
		}});
	}

	private void setData(final JSONArray cameraData) {
		cordova.getActivity().runOnUiThread(new Runnable() { public void run() {
			if (overlay != null) {
				overlay.setData(cameraData);
			}
		}});
	}

	/**
	 * true fades the pager out before removing it, false removes it at once and drops it.
	 */
	private void setShown(final boolean shown) {
		cordova.getActivity().runOnUiThread(new Runnable() { public void run() {
			if (overlay != null) {
				overlay.setShown(shown);
			}
			if (!shown) {
				overlay = null;
			}
		}});
	}

	public void onConfigurationChanged(final Configuration config) {
		cordova.getActivity().runOnUiThread(new Runnable() { public void run() {
			if (overlay != null) {
				overlay.onOrientationChanged(config.orientation);
			}
		}});
	}

	public void sendCustomEvent(String eventName, String cameraId) {
		JSONObject data = new JSONObject();
		try {
			data.put("function", eventName);
			data.put("cameraID", cameraId);
		} catch (JSONException e) {}
		sendPluginResult(data);
	}

	public void sendAnalyticsEvent(String type, String label) {
		JSONObject data = new JSONObject();
		try {
			data.put("function", "Analytics");
			data.put("type", type);
			data.put("name", label);
		} catch (JSONException e) {}
		sendPluginResult(data);
	}

	public void sendGoToTimelineEvent() {
		JSONObject data = new JSONObject();
		try {
			data.put("function", "GoToTimeline");
		} catch (JSONException e) {}
		sendPluginResult(data);
	}

	/**
	 * keepCallback leaves the create callback open for the next event.
	 */
	private void sendPluginResult(JSONObject data) {
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);
	}
}
