/*
 * Sends one batch of analytics events to the server on an AsyncTask background thread and reports
 * whether the server accepted it. The caller passes the events to execute() as a single JSON
 * string, which is posted as a form field; the task's Boolean result is that outcome.
 */
package com.allalin.kiosk.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.github.kevinsawicki.http.HttpRequest;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Posting analytics events to the server
 */
public class AnalyticsApiCall extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = AnalyticsApiCall.class.getName();
    private Context mContext;

    public AnalyticsApiCall(Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(String... jsonString) {

        Boolean success = false;
        try {
            HttpRequest request = KioskUtil.postRequest(PlistProperties.getServerUrl() + "analytics?app_key=" + PlistProperties.getAppKey());
            Map<String, String> nameValuePairs = new HashMap<String, String>();
            nameValuePairs.put("app_key", PlistProperties.getAppKey());
            // Only the first argument is sent; calling execute() with no argument makes this index
            // throw, which the catch below turns into false.
            nameValuePairs.put("body", jsonString[0]);

            request.form(nameValuePairs);

            // ok() is true only for an HTTP 200 response; any other status gives false without
            // throwing.
            success = request.ok();

        } catch (Exception e) {
            TMLog.e(getClass(), "Something went wrong while posting the analytics events: " + e);
            success = false;
        }
        return success;
    }

}
