/*
 * Counts launches in the private "apprater" preferences and asks the user to rate the app once at
 * least seven launches and three days since the first recorded launch have passed. app_launched
 * must run on each launch: it stages the count and the first-launch time in an editor, hands that
 * editor to showRateDialog, and then commits it. The "Rate" and "No, thanks" buttons set
 * "dontshowagain" through that editor, after which app_launched returns at once and stops
 * counting. "Later" stores nothing, so the prompt comes back on the next launch.
 */
package com.allalin.androidreader.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.allalin.androidreader.R;
import com.allalin.androidreader.extra.TMLog;

/**
 * "Rate this app": counts launches and, after enough launches and days, asks the user to rate the
 * app in the store.
 */
public class AppRater {

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context) {
        TMLog.ed(AppRater.class, "app_launched");
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // The count includes this launch, so the seventh call reads 6, stores 7 and meets the
        // launch threshold.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);

        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // 0 means no first launch is stored yet, so the first call records the current time.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }

        // Three days is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms; the 24L keeps the product in
        // long arithmetic. Once both limits are met, every later launch shows the dialog until a
        // button stops it.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, editor);
        }
        // show() does not wait for the user, so this commit stores the count first; a later button
        // press commits the flag through the same editor.
        editor.commit();
    }

    /**
     * With an editor, "No, thanks" and "Rate" stop later prompts; a null editor (a rating link)
     * only shows the dialog.
     */
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        TMLog.ed(AppRater.class, "showRateDialog");
        String appName = context.getString(R.string.app_name);
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.foundation_rate_title, appName))
                .setMessage(context.getString(R.string.foundation_rate_message, appName))
                .setPositiveButton(R.string.foundation_rate_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before the store is opened, so the prompt stops even
                        // when no app can handle the market link.
                        dontShowAgain(editor);
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            TMLog.e(AppRater.class, e);
                        }
                    }
                })
                .setNeutralButton(R.string.foundation_rate_later, null)
                .setNegativeButton(R.string.foundation_rate_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dontShowAgain(editor);
                    }
                })
                .show();
    }

    private static void dontShowAgain(SharedPreferences.Editor editor) {
        // A null editor stores nothing, so a dialog opened from a rating link leaves the prompt
        // state unchanged.
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
    }
}
