/*
 * Reads the app's own values from the ApplicationInfo that the given Context returns, with no
 * caching, so every call reads the current object.
 */
package com.mivorio.dev775341.app914411;

import android.content.Context;

/**
 * The app's own identity, from its manifest.
 */
final class AppUtils {
    private AppUtils() {
    }

    static int getIconRes(Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * labelRes is 0 when the manifest's label is plain text rather than a resource, and
     * getAppLabel then falls back to loadLabel.
     */
    static int getAppLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label with the given resource id, or the manifest's label text when it has none. */
    static CharSequence getAppLabel(Context context, int labelId) {
        return labelId != 0 ? context.getText(labelId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager());
    }

    /** The app's Linux user id. */
    static int getAppId(Context context) {
        return context.getApplicationInfo().uid;
    }
}
