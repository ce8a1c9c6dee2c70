/*
 * Each test drives the XHBrowser bridge through a fresh Host. call sends an action and waits for
 * an OK reply. Replies to open are awaited by id several times, for OK, loadstart and exit, and
 * keep stays true until exit closes that id. idle advances time so the slide animations finish,
 * and Chrome.install registers a Chrome package of a given version for the custom-tab cases.
 */
package com.elnotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.customtabs.CustomTabsIntent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.android.chrome.Chrome;
import com.android.webview.WebViewEngine;
import com.webileapps.fragments.Host;
import com.webileapps.fragments.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-app browser through the host's bridge: external, in-app and custom-tab modes. */
@RunWith(RobolectricTestRunner.class)
public class XHBrowserTest {
    private static final String URL = "https://example.com/start";
    private Host host;

    @Before
    public void start() {
        host = new Host();
    }

    /**
     * Looks up a view id by resource name in the app package; getIdentifier returns 0 when no such
     * name exists.
     */
    private int id(String name) {
        return host.activity.getResources().getIdentifier(name, "id", host.activity.getPackageName());
    }

    private Host.Message call(String action, String args) throws Exception {
        return host.await(host.exec("XHBrowser", action, args), "OK", 1000);
    }

    @Test
    public void externalStartsTheBrowserIntent() throws Exception {
        Chrome.install(host.activity.getApplication(), "44.0.2403.133");
        // With Chrome 44.0.2403.133 installed, integrated mode is expected to start the same plain
        // ACTION_VIEW intent as external, with no target package and no callback kept.
        for (String mode : new String[] {"external", "integrated"}) {
            Host.Message m = call("open", "[\"" + URL + "\",{\"mode\":\"" + mode + "\"}]");
            assertTrue(m.ok);
            assertFalse(m.keep);
            Intent started = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(URL, started.getDataString());
            assertNull(started.getPackage());
        }
    }

    @Test
    public void inAppSlidesInSendsLoadstartAndExitsOnClose() throws Exception {
        assertTrue(call("setTranslations", "[{\"done\":\"Fertig\"}]").ok);
        String open = host.exec("XHBrowser", "open", "[\"" + URL + "\",{}]");
        // Without a mode the browser opens in the app and keeps the callback for later events.
        assertTrue(host.await(open, "OK", 1000).keep);
        // Waiting 600 ms lets the slide-in finish, so the container's alpha is 1.
        host.idle(600);
        View layout = host.activity.findViewById(id("browserToolbar"));
        assertEquals(1f, ((View) layout.getParent()).getAlpha(), 0f);
        // The label from setTranslations replaces the default Done text.
        assertEquals("Fertig", ((Button) host.activity.findViewById(id("doneButton"))).getText().toString());
        WebView page = host.activity.findViewById(id("inAppWebView"));
        assertEquals(URL, shadowOf(page).getLastLoadedUrl());
        // Simulates a page start, which must reach JavaScript as a loadstart message carrying the
        // url.
        WebViewEngine.startPage(page);
        Host.Message m = host.await(open, "loadstart", 1000);
        assertEquals(URL, new JSONObject(m.payload).getString("url"));
        assertTrue(m.keep);

        assertTrue(call("close", "[]").ok);
        host.idle(600);
        // Closing slides the browser out, sends exit with keep false, removes the web view and
        // destroys it.
        m = host.await(open, "exit", 1000);
        assertFalse(m.keep);
        assertNull(host.activity.findViewById(id("inAppWebView")));
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    @Test
    public void doneButtonAndBackClose() throws Exception {
        String open = host.exec("XHBrowser", "open", "[\"" + URL + "\",{}]");
        host.idle(600);
        // Without setTranslations the button keeps its default Done label.
        assertEquals("Done", ((Button) host.activity.findViewById(id("doneButton"))).getText().toString());
        host.activity.findViewById(id("doneButton")).performClick();
        host.idle(600);
        assertNotNull(host.await(open, "exit", 1000));

        open = host.exec("XHBrowser", "open", "[\"" + URL + "\",{}]");
        host.idle(600);
        // Back in the in-app browser closes it but, as the last assert checks, does not finish the
        // activity.
        WebViewEngine.key(host.activity.findViewById(id("inAppWebView")), KeyEvent.KEYCODE_BACK);
        host.idle(600);
        assertNotNull(host.await(open, "exit", 1000));
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void integratedOpensCustomTabInHeaderColourAndExitsWhenHidden() throws Exception {
        Chrome chrome = Chrome.install(host.activity.getApplication(), "45.0.2454.94");
        // setHeaderColor is accepted with and without the leading '#'; the colour gains a full
        // alpha byte, so #336699 becomes 0xff336699 in the tab intent.
        assertTrue(call("setHeaderColor", "[\"#336699\"]").ok);
        assertTrue(call("setHeaderColor", "[\"336699\"]").ok);
        String open = host.exec("XHBrowser", "open", "[\"" + URL + "\",{\"mode\":\"integrated\"}]");
        assertTrue(host.await(open, "OK", 1000).keep);
        host.idle(100);
        Intent tab = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Chrome.PACKAGE, tab.getPackage());
        assertEquals(URL, tab.getDataString());
        assertEquals(0xff336699, tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        // Shows the tab so that hiding it later can trigger the exit message.
        chrome.show(tab);

        assertTrue(call("close", "[]").ok);
        // close restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP; the exit message is awaited
        // only after chrome.hide.
        Intent back = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        chrome.hide();
        assertFalse(host.await(open, "exit", 1000).keep);
    }

    @Test
    public void openWithoutOptionsIsJsonError() throws Exception {
        // A missing options object must be reported as "JSON error" rather than opening anything.
        Host.Message m = host.await(host.exec("XHBrowser", "open", "[\"" + URL + "\"]"), "", 1000);
        assertFalse(m.ok);
        assertEquals("JSON error", m.payload);
    }
}
