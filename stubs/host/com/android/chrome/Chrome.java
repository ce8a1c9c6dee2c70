package com.android.chrome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsSessionToken;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stand-in for the Chrome app (package com.android.chrome) on the Robolectric host: its custom-tabs service, which
 * opens sessions, and the custom tab it shows for a launched CustomTabsIntent, telling the session's callback when
 * the tab is shown and hidden. install() puts it into the host's package manager.
 */
public class Chrome extends CustomTabsService {
    public static final String PACKAGE = "com.android.chrome";
    /** The CustomTabsIntent of the tab now shown; null when no tab is shown. */
    public Intent tab;

    /** Installs Chrome of that version into the host's package manager, its custom-tabs service bindable. */
    public static Chrome install(Application app, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = versionName;
        shadowOf(app.getPackageManager()).installPackage(info);
        Chrome chrome = Robolectric.setupService(Chrome.class);
        Intent bind = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PACKAGE, Chrome.class.getName()), chrome.onBind(bind));
        return chrome;
    }

    /** Shows the tab a started CustomTabsIntent asks for: its session hears that the tab is shown. */
    public void show(Intent intent) {
        tab = intent;
        CustomTabsSessionToken.getSessionTokenFromIntent(intent).getCallback().onNavigationEvent(CustomTabsCallback.TAB_SHOWN, null);
    }

    /** Another activity came over the tab: its session hears that the tab is hidden. */
    public void hide() {
        CustomTabsSessionToken.getSessionTokenFromIntent(tab).getCallback().onNavigationEvent(CustomTabsCallback.TAB_HIDDEN, null);
        tab = null;
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        return false;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
        return false;
    }
}
