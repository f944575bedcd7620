/*
 * Resolves resource names to numeric ids of a given type through Resources.getIdentifier, with one
 * public method per resource type. The first context passed supplies the resources and package
 * name for every later call, whatever context is given then. getIdentifier returns 0 when nothing
 * matches, so callers must treat 0 as not found.
 */
package com.ralnevan.ww.android.resource;

import android.content.Context;
import android.content.res.Resources;

public final class ResourceLookup {
    // Cached from the first context passed in.
    private static Resources resources = null;

    /**
     * Set once from the first context, like resources, and then never replaced.
     */
    private static String packageName = null;

    private static final int lookup(Context context, String resourceName, String resourceType) {
        if (resources == null) {
            resources = context.getResources();
        }
        if (packageName == null) {
            packageName = context.getPackageName();
        }
        // getDrawableId(ctx, "x"), for example, becomes getIdentifier("x", "drawable",
        // packageName).
        return resources.getIdentifier(resourceName, resourceType, packageName);
    }

    public static final int getStringId(Context context, String resourceName) {
        return lookup(context, resourceName, "string");
    }

    public static final int getDrawableId(Context context, String resourceName) {
        return lookup(context, resourceName, "drawable");
    }

    public static final int getViewId(Context context, String resourceName) {
        return lookup(context, resourceName, "id");
    }

    public static final int getLayoutId(Context context, String resourceName) {
        return lookup(context, resourceName, "layout");
    }

    public static final int getMenuId(Context context, String resourceName) {
        return lookup(context, resourceName, "menu");
    }

    public static final int getStyleId(Context context, String resourceName) {
        return lookup(context, resourceName, "style");
    }

    public static final int getAnimId(Context context, String resourceName) {
        return lookup(context, resourceName, "anim");
    }

    public static final int getColorId(Context context, String resourceName) {
        return lookup(context, resourceName, "color");
    }

    public static final int getDimenId(Context context, String resourceName) {
        return lookup(context, resourceName, "dimen");
    }
}
