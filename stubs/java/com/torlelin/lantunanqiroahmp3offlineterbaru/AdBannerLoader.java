/*
 * Every call returns at once and changes nothing, whatever activity or layout is passed.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad service, which is not rebuilt. loadBanner leaves the ad layout empty and
 * onActivityRestart does nothing.
 */
public final class AdBannerLoader {
    private AdBannerLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
