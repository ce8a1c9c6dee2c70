/*
 * Reads the labels, theme and start time from the call's first JSON object, then builds the dialog
 * on the UI thread and hands it the callback to answer. No result is sent from this class.
 */
package com.plugin.datepicker;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova start of the picker dialogs: "show" opens a duration picker; the dialog answers the callback itself.
 */
public class DatePickerPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Any action other than "show" returns false without touching the callback.
        boolean success = false;
        if (action.equals("show")) {
            this.show(args.getJSONObject(0), callbackContext);
            success = true;
        }
        return success;
    }

    private void show(final JSONObject options, final CallbackContext callbackContext) throws JSONException {
        // Sets the labels statically on PickerDialog before the dialog exists. A missing okText,
        // cancelText, hours or minutes throws JSONException here, before anything is shown;
        // androidTheme falls back to 0.
        PickerDialog.setButtonLabels(options.getString("okText"), options.getString("cancelText"));
        final int theme = options.optInt("androidTheme", 0);
        final int hours = options.getInt("hours");
        final int minutes = options.getInt("minutes");
        // Builds the dialog on the UI thread; the captured values are final so the Runnable can
        // read them.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                new DurationPickerDialog(cordova.getActivity(), theme, callbackContext, hours, minutes).show();
            }
        });
    }
}
