package com.android.webview;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the two parts of the WebView engine (Android System WebView) that Robolectric's WebView leaves out:
 * starting the page a WebView was given (its WebViewClient hears onPageStarted), and handing a key to the view's
 * own key handling (its OnKeyListener), as the engine does for the focused page.
 */
public class WebViewEngine {
    private static final Map<WebView, String> started = new WeakHashMap<>();

    /** Starts the page last given to the WebView, once per page. */
    public static void startPage(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        if (url != null && !url.equals(started.put(view, url))) {
            shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        }
    }

    /** A key pressed on the page: down then up. */
    public static void key(WebView view, int keyCode) {
        reflector(ViewKeys.class, view).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        reflector(ViewKeys.class, view).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @ForType(View.class)
    interface ViewKeys {
        @Direct
        boolean dispatchKeyEvent(KeyEvent event);
    }
}
