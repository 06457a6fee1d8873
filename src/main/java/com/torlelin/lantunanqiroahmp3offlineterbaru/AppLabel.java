/*
 * Resolves the application's display label, either from the manifest's string resource or, without
 * one, through the package manager.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.content.Context;

/**
 * The app's label, which the share texts name when no track is known.
 */
public final class AppLabel {
    private AppLabel() {
    }

    /**
     * The string resource of the application label in the manifest, or 0 when the label is not a
     * resource.
     */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label text for a resource id from getLabelId. Without a resource id (0, or -1 for not
     * resolved yet) the label is read from the package manager.
     */
    public static CharSequence getLabel(Context context, int labelId) {
        // Only positive ids are taken as resources, so both 0 and -1 fall through to loadLabel.
        if (labelId > 0) {
            return context.getText(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }
}
