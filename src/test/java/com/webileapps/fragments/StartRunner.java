package com.webileapps.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elnotra.recordings.RecordingsServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.android.chrome.Chrome;
import com.android.webview.WebViewEngine;

import device.AvcDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The app's start under Robolectric: ./start STEPS.json runs this class alone (its name keeps it out of the
 * test run). It starts MainActivity from the manifest and plays the steps file, printing what the host sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {
    private Host host;
    private Chrome chrome;
    private int printed;

    @Test
    public void run() throws Exception {
        // the device's part: a battery state, its storage (the data directory: 64 GB, 20 GB free, in blocks of 4 KB),
        // a network carrier (below, on the activity's TelephonyManager) and the storage permission the user granted
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 << 20, 5 << 20, 5 << 20);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chrome = Chrome.install(RuntimeEnvironment.getApplication(), "45.0.2454.94");
        // the device's H.264 decoder, and what its media player reads of an RTSP stream: a live one, no end
        AvcDecoder.register();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        // the camera's HTTPS side (live video MJPEG, snapshots, talk audio): https://127.0.0.1:8443/, admin/admin
        camera.CameraHttps cameraHttps = new camera.CameraHttps(Integer.getInteger("camera.https.port", 8443), "admin", "admin");
        // the camera's RTSP side and its TLS relay: rtsp://127.0.0.1:8554/..., rtsps://127.0.0.1:8555/..., admin/admin
        camera.Camera cameraRtsp = new camera.Camera(Integer.getInteger("camera.rtsp.port", 8554), "admin", "admin");
        cameraRtsp.listenTls(Integer.getInteger("camera.rtsps.port", 8555));
        host = new Host();
        // the carrier: its name, its operator (MCC 310, MNC 260) and its country
        ShadowTelephonyManager carrier = shadowOf(host.activity.getSystemService(TelephonyManager.class));
        carrier.setNetworkOperatorName("Example Mobile");
        carrier.setNetworkOperator("310260");
        carrier.setNetworkCountryIso("us");
        // steps name the camera's HTTPS side as $CAMERA
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("steps"))))
                .replace("$CAMERA", "https://127.0.0.1:" + cameraHttps.port));
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            System.out.println("> " + step);
            play(step);
            host.idle(0);
            deliver();
            print();
        }
        host.shot("final");
        cameraHttps.stop();
    }

    private void play(JSONObject step) throws Exception {
        if (step.has("service")) {
            host.exec(step.getString("service"), step.getString("action"), step.optJSONArray("args") + "");
        } else if (step.has("wait")) {
            for (long t = 0; t < step.getLong("wait"); t += 100) {
                host.idle(100);
                deliver();
                print();
            }
        } else if (step.has("tap")) {
            JSONArray p = step.getJSONArray("tap");
            touch(p.getDouble(0), p.getDouble(1), p.getDouble(0), p.getDouble(1));
        } else if (step.has("drag")) {
            JSONArray p = step.getJSONArray("drag");
            touch(p.getDouble(0), p.getDouble(1), p.getDouble(2), p.getDouble(3));
        } else if (step.has("click")) {
            click(step.getString("click"));
        } else if (step.has("rotate")) {
            RuntimeEnvironment.setQualifiers("+" + ("landscape".equals(step.getString("rotate")) ? "land" : "port"));
            host.controller.configurationChange();
        } else if (step.has("back") && !pages(host.activity.getWindow().getDecorView(), new ArrayList<>()).isEmpty()) {
            WebViewEngine.key(pages(host.activity.getWindow().getDecorView(), new ArrayList<>()).get(0), KeyEvent.KEYCODE_BACK);
        } else if (step.has("back")) {
            host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step.has("shot")) {
            host.shot(step.getString("shot"));
        } else if (step.has("recordings")) {
            new RecordingsServer(step.getInt("recordings"));
        }
    }

    /** What the device does with started activities and loading pages: Chrome shows the custom tab, the app over
     * it hides the tab; pages other than Cordova's start loading. Other started activities are only printed. */
    private void deliver() {
        for (Intent started; (started = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
            System.out.println("started " + started);
            if (Chrome.PACKAGE.equals(started.getPackage())) {
                chrome.show(started);
            } else if (chrome.tab != null && host.activity.getComponentName().equals(started.getComponent())) {
                chrome.hide();
            }
        }
        for (WebView page : pages(host.activity.getWindow().getDecorView(), new ArrayList<>())) {
            WebViewEngine.startPage(page);
        }
    }

    /** The WebViews under view other than Cordova's. */
    private List<WebView> pages(View view, List<WebView> found) {
        if (view instanceof WebView && view != host.activity.getCordovaWebView().getView()) {
            found.add((WebView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            pages(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private void print() throws Exception {
        host.poll();
        for (; printed < host.received.size(); printed++) {
            System.out.println("< " + host.received.get(printed));
        }
    }

    /** A finger from (x1, y1) to (x2, y2), in dp on the window. */
    private void touch(double x1, double y1, double x2, double y2) throws Exception {
        float d = host.activity.getResources().getDisplayMetrics().density;
        View root = host.activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) x1 * d, (float) y1 * d, 0));
        for (int i = 1; i <= 10 && (x1 != x2 || y1 != y2); i++) {
            host.idle(10);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    (float) (x1 + (x2 - x1) * i / 10) * d, (float) (y1 + (y2 - y1) * i / 10) * d, 0));
        }
        host.idle(10);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) x2 * d, (float) y2 * d, 0));
        host.frames(500);
    }

    /** Clicks the view with that id ("name" in the app, "android:id/name" in the platform), in a dialog first. */
    private void click(String name) {
        String pkg = name.startsWith("android:") ? "android" : host.activity.getPackageName();
        int id = host.activity.getResources().getIdentifier(name.replaceFirst("^android:(id/)?", ""), "id", pkg);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        (view != null ? view : host.activity.findViewById(id)).performClick();
    }
}
