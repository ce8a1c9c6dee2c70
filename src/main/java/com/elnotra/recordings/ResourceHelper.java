/*
 * Looks up resource IDs by type and name in the activity's package. init must run before any
 * getResourceId call, because the lookup uses the static fields it sets.
 */
package com.elnotra.recordings;

import android.content.res.Resources;

public class ResourceHelper {

    public static Resources resources = null;
    public static String packageName;

    public static void init(android.support.v4.app.FragmentActivity activity) {
        ResourceHelper.resources = activity.getResources();
        ResourceHelper.packageName = activity.getApplicationContext().getPackageName();
    }

    public static int getResourceId(String type, String name) {
        return resources.getIdentifier(name, type, packageName);
    }
}
