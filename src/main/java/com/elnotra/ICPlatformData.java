/*
 * Answers a single "getPlatformData" action with a JSON object describing the device. The
 * platformData part holds the battery percentage, the default locale's language and country, a
 * screen-size class and combined storage byte counts. The other part holds mobile network details.
 * The nested objects are attached to the result before they are filled, so values added before an
 * exception are still sent. Because success is called in a finally block, JavaScript never gets an
 * error callback from this action.
 */
package com.elnotra;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class ICPlatformData extends CordovaPlugin {

  /**
   * Set from the web view in pluginInitialize, which Cordova runs before execute; getBatteryLevel
   * and getCarrierInfo both need it.
   */
  private Context appContext;

  @Override
  public void pluginInitialize() {
    //This is called the first time an instance of the plugin is instantiated.
    appContext = webView.getContext();
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    boolean success = false;

    if (action.equals("getPlatformData")) {
      getPlatformData(callbackContext);
      success = true;
    }

    return success;
  }

  private void getPlatformData(CallbackContext callbackContext) {
    JSONObject platformData = new JSONObject();
    JSONObject other = new JSONObject();
    JSONObject data = new JSONObject();

    try {
      // org.json stores references, so the empty objects put here are the same ones filled below
      // and appear filled in the sent result.
      data.put("platformData", platformData);
      data.put("other", other);

      Map<String, Long> storageInfo = getStorageInfo();
      other.put("carrier", getCarrierInfo());
      platformData.put("BP", getBatteryLevel());
      platformData.put("LL", Locale.getDefault().getLanguage());
      platformData.put("LO", Locale.getDefault().getCountry());
      platformData.put("FF", getScreenType());
      platformData.put("ST", storageInfo.get("total"));
      platformData.put("SU", storageInfo.get("used"));
      platformData.put("SA", storageInfo.get("available"));
    } catch (Exception e) {
      Log.e("ICPlatformData", "Exception in getPlatformData. " + e.getMessage());
    } finally {
      callbackContext.success(data);
    }
  }

  private int getBatteryLevel() {
    // Registering a null receiver returns the last sticky battery broadcast without subscribing to
    // later updates.
    Intent batteryIntent = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    // The math is integer math: a level of 45 on a scale of 50 gives 45 * 100 / 50 = 90.
    return level * 100 / scale;
  }

  private int getScreenType() {
    DisplayMetrics metrics = new DisplayMetrics();
    cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

    // Screen area in square inches
    double screenArea = (double) metrics.widthPixels / metrics.xdpi * metrics.heightPixels / metrics.ydpi;

    // For example, 1080 px at 420 dpi by 1920 px at 420 dpi gives about 2.57 * 4.57 = 11.8 square
    // inches, which is not above 20, so the result is 0 + 1 = 1; any screen above 20 square inches
    // yields 2.
    return ((screenArea > 20) ? 1 : 0) + 1;
  }

  private Map<String, Long> getStorageInfo() {
    long internalTotal = 0;
    long internalFree = 0;
    long internalUsed = 0;
    long externalTotal = 0;
    long externalFree = 0;
    long externalUsed = 0;

    File internalDir = Environment.getDataDirectory();
    File externalDir = Environment.getExternalStorageDirectory();
    // Emulated external storage is backed by internal storage, so in that case only the data
    // partition is measured, to avoid counting the same bytes twice.
    boolean isExternalEmulated = Environment.isExternalStorageEmulated();

    StatFs stat = new StatFs(internalDir.getPath());
    internalTotal = stat.getTotalBytes();
    internalFree = stat.getFreeBytes();
    internalUsed = internalTotal - internalFree;

    if (!isExternalEmulated) {
      stat = new StatFs(externalDir.getPath());
      externalTotal = stat.getTotalBytes();
      externalFree = stat.getFreeBytes();
      externalUsed = externalTotal - externalFree;
    }

    // All three values are byte counts summed over internal and, when measured, external storage;
    // getPlatformData reads them by these keys.
    Map<String, Long> storageInfo = new HashMap<String, Long>();
    storageInfo.put("total", externalTotal + internalTotal);
    storageInfo.put("available", externalFree + internalFree);
    storageInfo.put("used", externalUsed + internalUsed);
    return storageInfo;
  }

  private JSONObject getCarrierInfo() {
    JSONObject carrierInfo = new JSONObject();

    try {
      TelephonyManager telManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

      if (telManager != null) {
        String networkCarrier = telManager.getNetworkOperatorName();
        // Each of the three network values must be non-null and non-empty before it counts as
        // valid.
        boolean validName = (networkCarrier != null) && !networkCarrier.isEmpty();

        String operator = telManager.getNetworkOperator(); // MCC/MNC
        boolean validOperator = (operator != null) && !operator.isEmpty();

        String countryCode = telManager.getNetworkCountryIso(); // ISO code
        boolean validCountryCode = (countryCode != null && !countryCode.isEmpty());

        // Nothing is written unless all three values are valid; otherwise an empty object is
        // returned.
        if (validName && validOperator && validCountryCode) {
          carrierInfo.put("carrierName", networkCarrier);
          // The operator string is split after its third character, so "310260" gives countryCode
          // "310" and networkCode "260".
          carrierInfo.put("countryCode",operator.substring(0, 3));
          carrierInfo.put("networkCode", operator.substring(3));
          carrierInfo.put("countryISO", countryCode);
        }
      }
    } catch (Exception e) {
    }

    // A swallowed exception leaves this object empty or with only the fields added before the
    // failure.
    return carrierInfo;
  }
}
