/*
 * Keeps two values in the private "apprater" preferences, a launch count and a stop flag.
 * app_launched reads them and bumps the count on each call, and the dialog's three buttons rewrite
 * them. No other state is held, so every call starts from what was last stored.
 */
package com.cyrilia.cyrilia.coubdownloader.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and, once the app has been launched LAUNCHES_UNTIL_PROMPT times, asks the user
 * to rate it. Rate opens the app's store page and No thanks both end the prompts; Later starts the
 * count again.
 */
public class AppRater {
    private static final String PREFS_NAME = "apprater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
    /**
     * Compared with >=, so the first prompt comes on the fifth counted launch. While no button is
     * pressed, it comes again on every launch after that.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }
        // Saved before the check, so a dialog closed without a button still leaves the count
        // raised. For example, 4 stored becomes 5 and prompts, and the next launch makes it 6 and
        // prompts again.
        int launchCount = prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_LAUNCH_COUNT, launchCount).apply();
        if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", (dialog, which) -> {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                    prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                })
                .setNeutralButton("Later", (dialog, which) ->
                        prefs.edit().putInt(KEY_LAUNCH_COUNT, 0).apply())
                .setNegativeButton("No thanks", (dialog, which) ->
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply())
                .show();
    }
}
