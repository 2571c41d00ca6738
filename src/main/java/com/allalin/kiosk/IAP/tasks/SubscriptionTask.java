/*
 * Reports a completed subscription purchase to the server in the background. The constructor takes
 * a context, the Subscription and the purchase receipt as a JSON string. doInBackground posts the
 * subscription identifier and receipt, with device, app and entitlement fields, to the "subscribe"
 * endpoint. Only the HTTP status is checked, and the outcome is left in success and the static
 * error_code.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.github.kevinsawicki.http.HttpRequest;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.util.HashMap;
import java.util.Map;

public class SubscriptionTask extends AsyncTask<Void, Void, Void> {
    private final String TAG = "com.allalin.kiosk.IAP.tasks.SubscriptionTask";

    private Context mContext;
    private Subscription mSubscription;
    private String mJsonPurchaseReceipt;
    // If there were any errors on the server's side
    protected static int error_code;

    protected boolean success = false;


    public SubscriptionTask(Context c, Subscription subscription, String jsonPurchaseReceipt) {
        mContext = c;
        mSubscription = subscription;
        mJsonPurchaseReceipt = jsonPurchaseReceipt;

    }

    @Override
    protected Void doInBackground(Void... params) {
        // mSubscription must be non-null. This line and the URL setup run outside the try block,
        // so an exception here would leave doInBackground uncaught.
        TMLog.d(this.getClass(), "Register subscription " + mSubscription.getIdentifier());

        String url = PlistProperties.getServerUrl() + "subscribe";
        // The flags start optimistic and are cleared only on a non-OK status
        // (HttpHostConnectionException) or an exception (IOException).
        success = true;
        error_code = 0;

        try {

            HttpRequest request = KioskUtil.postRequest(url);
            Map<String, String> nameValuePairs = new HashMap<String, String>();
            nameValuePairs.put("app_key", PlistProperties.getAppKey());
            nameValuePairs.put("uuid", DeviceUtil.getUUID(mContext));
            nameValuePairs.put("install_date", String.format("%d", KioskUtil.getInstallDate(mContext)));
            nameValuePairs.put("id", mSubscription.getIdentifier());
            nameValuePairs.put("type", DeviceUtil.getDeviceType());

            // The receipt string is sent exactly as it was given to the constructor.
            nameValuePairs.put("receipt", mJsonPurchaseReceipt);

            nameValuePairs.put("device_model", DeviceUtil.getDeviceModel());

            nameValuePairs.put("entitlement_url", PlistProperties.getEntitlementsUrl());
            nameValuePairs.put("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle());
            nameValuePairs.put("entitlement_token", KioskUtil.getEntitlementsToken(mContext));
            nameValuePairs.put("os_version", "" + android.os.Build.VERSION.SDK_INT);
            nameValuePairs.put("app_version", PlistProperties.getAppVersion());
            nameValuePairs.put("twixl_version", PlistProperties.getTwixlPublisherVersion());
            nameValuePairs.put("twixl_build", PlistProperties.getTwixlPublisherBuild());

            nameValuePairs.put("screen_width", "" + ReaderApplication.getScreenWidth());
            nameValuePairs.put("screen_height", "" + ReaderApplication.getScreenHeight());
            nameValuePairs.put("supported_formats", "pdf,jpg");


            // Keep the entitlements token out of the log
            Map<String, String> loggedValues = new HashMap<String, String>(nameValuePairs);
            loggedValues.remove("entitlement_token");
            TMLog.i(this.getClass(), "subscribe " + loggedValues.toString());
            request.form(nameValuePairs);
            // ok() is true only for status 200. The response body is never read, so any 200 reply
            // counts as success whatever it contains.
            if (!request.ok()) {
                TMLog.e(this.getClass(), "Download task error " + request.message());
                success = false;
                error_code = ErrorCodes.HttpHostConnectionException;
            } else {
                TMLog.d(this.getClass(), "Unzipping is done");
            }
        } catch (Exception e) {
            success = false;
            error_code = ErrorCodes.IOException;
        }
        return null;
    }
}
