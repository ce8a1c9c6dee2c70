package com.plugin.datepicker;

import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Time picker implementation of a picker. Use duration as default mode.
 */
public class DurationPickerDialog extends PickerDialog {

	/**
	 * Build time picker dialog with two columns (hours & minutes).
	 * @param context Context for dialog.
	 * @param theme Theme of dialog.
	 * @param callback Callback context for returning picked date to dialogs caller.
	 * @param hours Initial value of the hours picker.
	 * @param minutes Initial value of the minutes picker.
	 */
	public DurationPickerDialog(Context context, int theme, CallbackContext callback, int hours, int minutes) {
		// The dialog shows no message text, only the pickers.
		super(context, theme, callback, "");
		
		// Create pickers and add them to a row
		PickerColumn[] columns = {
				new PickerColumn(23, false, "", ":", false), // hours
				new PickerColumn(59, true, "", "", true) // minutes
		};
		// Hours run 0 to 23 in plain digits; minutes run 0 to 59 zero-padded and are linked to
		// hours, so wrapping minutes from 59 to 00 adds one hour.
		buildLayout(columns);
		// Values can only be set after buildLayout fills pickers; index 0 is hours and 1 is
		// minutes, in column order.
		pickers.get(0).setValue(hours);
		pickers.get(1).setValue(minutes);
	}

	/**
	 * Handle click on positive button on dialog, send a JSON object to calling processing.
	 */
	@Override
	void onResult() {
		JSONObject result = new JSONObject();
		try {
			result.put("mode", "duration");
			result.put("hours", pickers.get(0).getValue());
			result.put("minutes", pickers.get(1).getValue());
		} catch (JSONException e) {
			e.printStackTrace();
			System.err.println("Duration picker: error parsing pickers values while returning");
		}
		// Success is still sent if a put failed, carrying only the fields added before the
		// failure.
		callback.success(result);
	}
	
	/**
	 * Handle click on negative button on dialog, do nothing.
	 */
	@Override
	void onCancel() {
		// Nothing to do
	}
}
