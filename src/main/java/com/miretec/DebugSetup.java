/*
 * Two static helpers for debug mode: prepare creates a directory named by the cache-root
 * preference with "_debug" appended, and apply turns on remote debugging for every WebView in the
 * process.
 */
package com.miretec;

import android.content.Context;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import app.browser.util.AppUtils;

/**
 * Debug mode only: the "_debug" folder beside the cached pages, and WebView debugging.
 */
public class DebugSetup {

    public static void prepare(Context context) {
        String root = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_cacherootfolder_key), null);
        AppUtils.ensureDirectory(root + "_debug");
    }

    public static void apply(Context context) {
        WebView.setWebContentsDebuggingEnabled(true);
    }
}
