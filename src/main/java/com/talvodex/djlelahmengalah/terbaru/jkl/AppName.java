/*
 * Reads the application's label resource id from its ApplicationInfo, and resolves a resource id
 * to its string through the given Context.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.content.Context;

/** The application's name (its manifest label). */
public class AppName {

    public static int getResourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int resId) {
        return context.getString(resId);
    }
}
