package com.webileapps.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts MainActivity under Robolectric and talks to its Cordova bridge as cordova.js does. */
public class Host {
    /** One message of the host to JS: a plugin result, or a line of JS ("J"). */
    public static class Message {
        public String callbackId;
        public boolean ok;
        public boolean keep;
        public int status;
        public String payload;

        @Override
        public String toString() {
            return callbackId + " " + (ok ? "OK" : "ERROR(" + status + ")") + (keep ? " keep " : " ") + payload;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<Message> received = new ArrayList<>();
    private final WebView webView;
    private final ExposedJsApi api;
    private final int secret;
    private int nextCallback;

    public Host() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) activity.getCordovaWebView().getView();
        api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
    }

    /** exec as cordova.js sends it; returns the callback id. */
    public String exec(String service, String action, String argsJson) throws Exception {
        String callbackId = service + (++nextCallback);
        decode(api.exec(secret, service, action, callbackId, argsJson));
        return callbackId;
    }

    /** Lets ms pass on the main looper and for background threads (a GL frame every 20 ms), collecting what the host sends. */
    public void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            device.GlThread.drawFrames(activity);
            Thread.sleep(20);
            poll();
        }
        shadowOf(Looper.getMainLooper()).idle();
        poll();
    }

    /** Waits up to ms for a message on callbackId whose payload contains text; null if none came. */
    public Message await(String callbackId, String text, long ms) throws Exception {
        for (long t = 0; ; t += 20) {
            poll();
            for (Message m : received) {
                if (m.callbackId.equals(callbackId) && m.payload.contains(text)) {
                    received.remove(m);
                    return m;
                }
            }
            if (t >= ms) {
                return null;
            }
            idle(20);
        }
    }

    public List<Message> poll() throws Exception {
        int from = received.size();
        decode(api.retrieveJsMessages(secret, false));
        return received.subList(from, received.size());
    }

    /**
     * Lets ms pass drawing the window every 16 ms, as the display would: Robolectric draws no frames by itself,
     * so animations run from draw (a ViewPager settling after a swipe) only move this way.
     */
    public void frames(long ms) throws Exception {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 16) {
            root.draw(canvas);
            idle(16);
        }
    }

    /** Writes target/start/name.png of the window, a showing dialog drawn over it and centred, as on a device. */
    public void shot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot " + file);
    }

    private void decode(String packed) {
        for (int i = 0; packed != null && i < packed.length(); ) {
            int space = packed.indexOf(' ', i);
            int end = space + 1 + Integer.parseInt(packed.substring(i, space));
            String text = packed.substring(space + 1, end);
            i = end;
            Message m = new Message();
            if (text.charAt(0) == 'J') {
                m.callbackId = "";
                m.payload = text.substring(1);
            } else {
                int a = text.indexOf(' '), b = text.indexOf(' ', a + 1);
                m.ok = text.charAt(0) == 'S';
                m.keep = text.charAt(1) == '1';
                m.status = Integer.parseInt(text.substring(2, a));
                m.callbackId = text.substring(a + 1, b);
                m.payload = text.substring(b + 1);
                if (m.payload.startsWith("s") || m.payload.startsWith("n")) {
                    m.payload = m.payload.substring(1);
                }
            }
            received.add(m);
        }
    }
}
