/*
 * Cordova plugin entry point that maps JavaScript actions onto one CVRPlayerView and a
 * DatePickerFragment. execute parses arguments on the calling thread and hands view work to the UI
 * thread through runOnUiThread, while formatting setup goes to static TimeFormatter state. launch
 * creates the date picker first if initDatePicker was not called, so the player receives one. The
 * picker reports back through notifyDatePicked and notifyDatePickerClosed, which reach the player
 * only while launched is true and send JSON events through CVRPlayerView's static callback.
 */
package com.elnotra.recordings;

import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVRPlugin extends CordovaPlugin {
	private CVRPlayerView screen;
	private FragmentActivity activity;
	private DatePickerFragment datePickerDialog; 
	/**
	 * launched turns on in the UI-thread task after initialize and off after destroy;
	 * datePickerRequested records that datePickerDialog has been created.
	 */
	private boolean launched = false, datePickerRequested = false;
	private CallbackContext callbackContext;
	
	public void pluginInitialize() {
		activity = (FragmentActivity)cordova.getActivity();
		screen = new CVRPlayerView();
	}
	
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		// Known actions return true and unknown ones false; a missing or mistyped argument throws
		// JSONException back to Cordova. launch reads four ints: x, y, width and height.
		if (action.equals("launch")) {
			launch(data.getInt(0), data.getInt(1), data.getInt(2), data.getInt(3), callbackContext);
		} else if (action.equals("initDatePicker")) {
			initDatePicker(callbackContext);
		} else if (action.equals("playSegment")) {
			playSegment(data.getString(0));
		} else if (action.equals("setLocales")) {
			setLocales(data.getJSONObject(0));
		} else if (action.equals("remove")) {
			remove();
		} else if (action.equals("addMotionEvents")) {
			addMotionEvents(data.getJSONObject(0));
		} else if (action.equals("setDateOptions")) {
			setDateOptions(data.getJSONObject(0));
		} else if (action.equals("setBrandColors")) {
			setBrandColors(data.getJSONObject(0));
		} else if (action.equals("setCVRDayLimit")) {
			TimeFormatter.setRetentionDays(data.getInt(0));
		} else if (action.equals("showDatePicker")) {
			showDatePicker();
		} else {
			return false;
		}
		
		return true;
	}
	
	private void launch(final int x, final int y, final int width, final int height, final CallbackContext callbackContext) {
		if (!datePickerRequested) {
			initDatePicker(callbackContext);
		}

		final CVRPlugin plugin = this;
		cordova.getActivity().runOnUiThread(new Runnable() { public void run() {
			screen.initialize(activity, x, y, width, height, datePickerDialog, plugin, callbackContext);
			launched = true;
		}});
	}
	
	private void playSegment(final String url) {
		cordova.getActivity().runOnUiThread(new Runnable() { public void run() {
			screen.loadStream(url);
		}});
	}
	
	private void setLocales(JSONObject data) {
		TimeFormatter.loadStrings(data);
	}
	
	private void setDateOptions(JSONObject data) {
		int timeZone = 0;
		String dateFormat = "EE, M/d", dateRangeFormat = "M/d";
		// Options are read in order, and the first missing key stops the rest. With no
		// dateRangeFormat, the given timeZone and dateFormat are used and "M/d" stays.
		try {
			timeZone = data.getInt("timeZone");
			dateFormat = data.getString("dateFormat");
			dateRangeFormat = data.getString("dateRangeFormat");
		} catch (JSONException e) {
			System.err.println("CVRPlugin: undefined date option.");
			e.printStackTrace();
		}
		
		TimeFormatter.configure(timeZone, dateFormat, dateRangeFormat);	}
	
	@SuppressWarnings("boxing")
	private void setBrandColors(JSONObject data) {
		Map<String, Integer> colors = new HashMap<String, Integer>();
		
		// If headerText is missing, the map stays empty, and setHeaderColors is still called with
		// it.
		try {
			int headerText = parseColor(data.getString("headerText"));
			colors.put("headerText", headerText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		screen.setHeaderColors(colors);
	}
	
	private int parseColor(String brandColor) {
		// Only the #RRGGBB form is parsed: "#ff8800" becomes that color, while "#f80", #AARRGGBB
		// or color names give white.
		if (brandColor.startsWith("#") && brandColor.length() == 7) {
			return Color.parseColor(brandColor);
		} else {
			return Color.WHITE;
		}
	}
	
	private void remove() {
		cordova.getActivity().runOnUiThread(new Runnable() { public void run() {
			screen.destroy();
			launched = false;
		}});
		// Points CVRPlayerView's static callback back at the context saved by initDatePicker.
		CVRPlayerView.setCallbackContext(callbackContext);
	}
	
	private void addMotionEvents(final JSONObject data) {
		cordova.getActivity().runOnUiThread(new Runnable() { public void run() {
			screen.applyStreamState(data);
		}});
	}
	
	private void initDatePicker(CallbackContext callbackContext) {
		datePickerRequested = true;
		// A new fragment is created on each call; launch passes whichever one is current.
		datePickerDialog = new DatePickerFragment();
		datePickerDialog.setPlugin(this);
		CVRPlayerView.setCallbackContext(callbackContext);
		this.callbackContext = callbackContext;
	}
	
	public void showDatePicker() {
		cordova.getActivity().runOnUiThread(new Runnable() { public void run() {
			datePickerDialog.show(activity.getSupportFragmentManager(), "datePicker");
		}});
		// DatePickerOpened is sent immediately, without waiting for the dialog to appear on the UI
		// thread.
		JSONObject data = new JSONObject();
		try {
			data.put("function", "DatePickerOpened");
		} catch (JSONException e) {}
		CVRPlayerView.sendPluginResult(data);
	}
	
	public void notifyDatePicked(long time) {
		// The carousel moves only while the player is launched; the DatePicked event and analytics
		// are sent either way.
		if (launched) {
			screen.setCarouselTime(time);
		}
		
		JSONObject data = new JSONObject();
		try {
			data.put("function", "DatePicked");
			data.put("date", time);
		} catch (JSONException e) {}
		CVRPlayerView.sendPluginResult(data);
		CVRPlayerView.trackAnalytics("date-picked");
	}
	
	public void notifyDatePickerClosed() {
		if (launched) screen.restartHideTask();
		
		JSONObject data = new JSONObject();
		try {
			data.put("function", "DatePickerClosed");
		} catch (JSONException e) {}
		CVRPlayerView.sendPluginResult(data);
	}
	
	/**
	 * On a configuration change, the player is told the new orientation, and an open picker is
	 * dismissed through saveAndDismiss and shown again.
	 */
	public void onConfigurationChanged(final Configuration config) {
		cordova.getActivity().runOnUiThread(new Runnable() { public void run() {
			if (screen != null)  {
				screen.onOrientationChanged(config.orientation);
			}
			closeDatePickerIfOpen();
		}});
	}
	
	private void closeDatePickerIfOpen() {
		if (datePickerRequested) {
			// datePickerRequested guarantees the fragment exists before isStarted is called on it.
			if (datePickerDialog.isStarted()) {
				datePickerDialog.saveAndDismiss();
				showDatePicker();
			}
		}
	}
	
	/**
	 * Pauses playback when the app pauses; screen is null only before pluginInitialize.
	 */
	public void onPause(boolean multitasking) {
		if (screen != null) {
			screen.pausePlayback();
		}
	}
}
