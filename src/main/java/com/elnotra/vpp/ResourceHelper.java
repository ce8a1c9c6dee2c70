package com.elnotra.vpp;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

/**
 * helper class that makes retrieving resources easier.
 * You should always call {@link com.elnotra.vpp.ResourceHelper#init init(activity)} before invoking {@link com.elnotra.vpp.ResourceHelper#getResourceId getResourceId(type, name)}
 */
public class ResourceHelper {
    /**
     * Both fields stay null until init runs. Calling getResourceId before that throws a
     * NullPointerException.
     */
    public static String packageName;
    public static Resources resources;

    /**
     * Initializes the resources class with the app's name and its
     * app-scoped resources object so that calls to {@link com.elnotra.vpp.ResourceHelper#getResourceId} remain valid
     * @param activity a reference to an activity
     */
    public static void init(FragmentActivity activity) {
        resources = activity.getResources();
        // Resources are looked up under the application's package name.
        packageName = activity.getApplicationContext().getPackageName();
    }

    /**
     * returns the resource id of an item in the app
     * @param defType the type of resource you're looking for, such as "id," "style," etc
     * @param name the name of the item as it's written in the code -- e.g. if you wrote <code>@drawable/close_button</code>, it's "close_button"
     * @return the resource id of the item
     */
    public static int getResourceId(String defType, String name) {
        // getIdentifier returns 0 when no resource of that type and name exists.
        return resources.getIdentifier(name, defType, packageName);
    }
}
