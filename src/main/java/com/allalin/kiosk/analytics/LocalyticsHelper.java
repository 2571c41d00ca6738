/*
 * Builds small JSON analytics bodies and sends each one with AnalyticsApiCall. Screen and issue
 * events come from tagScreen and tagEvent. Reader events arrive as local broadcasts, which the one
 * shared receiver picks up between register and unregister. Every path ends in post, which stamps
 * the time and hands the send to the main thread. Failures are logged and never reach the caller.
 */
package com.allalin.kiosk.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

import org.json.JSONObject;

/**
 * Kiosk analytics: screen and issue events, and the reader's tm-analytics broadcasts, each posted
 * as one JSON body with AnalyticsApiCall.
 */
public class LocalyticsHelper {

    /**
     * The single receiver shared by all callers; non-null only between register and unregister.
     */
    private static BroadcastReceiver receiver;

    public static void tagScreen(String screen) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", "screen");
            event.put("screen", screen);
            post(event);
        } catch (Exception e) {
            TMLog.e(LocalyticsHelper.class, "tagScreen", e);
        }
    }

    /**
     * If issueIdentifier is null, JSONObject.put drops the key instead of storing a null.
     */
    public static void tagEvent(String eventName, String issueIdentifier) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", "event");
            event.put("event", eventName);
            event.put("issue_identifier", issueIdentifier);
            post(event);
        } catch (Exception e) {
            TMLog.e(LocalyticsHelper.class, "tagEvent", e);
        }
    }

    public static void register(Context context) {
        TMLog.ed(LocalyticsHelper.class, "register");
        // Calling register twice does nothing the second time, so the receiver is never registered
        // twice.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                try {
                    JSONObject event = new JSONObject();
                    // Put in before the extras, so an extra named "type" replaces "reader".
                    event.put("type", "reader");
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        for (String key : extras.keySet()) {
                            // Every extra is copied under its own key. A later "timestamp" from
                            // post overwrites any extra with that name.
                            event.put(key, extras.get(key));
                        }
                    }
                    post(event);
                } catch (Exception e) {
                    TMLog.e(LocalyticsHelper.class, "onReceive", e);
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(Analytics.TM_ANALYTICS_SCHEME));
    }

    public static void unregister(Context context) {
        TMLog.ed(LocalyticsHelper.class, "unregister");
        if (receiver == null) return;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Cleared so that a later register builds and registers a fresh receiver.
        receiver = null;
    }

    private static void post(final JSONObject event) throws Exception {
        // Whole seconds by integer division: 12345 ms becomes 12.
        event.put("timestamp", System.currentTimeMillis() / 1000);
        // Uses the application context, so the send does not hold on to any activity.
        final Context context = ReaderApplication.getAppContext();
        // The call is always created and executed on the main thread, whichever thread called
        // tagScreen, tagEvent or onReceive.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    new AnalyticsApiCall(context).execute(event.toString());
                } catch (Exception e) {
                    // The caller has already returned by now, so a failure here can only be
                    // logged.
                    TMLog.e(LocalyticsHelper.class, "post", e);
                }
            }
        });
    }
}
