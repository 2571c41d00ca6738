/*
 * Registers the device's push registration id with the server. The constructor captures the id,
 * uuid, context and a debug-dialog flag. doInBackground posts them with device, app and
 * entitlement fields to "registerDevice" and returns the HTTP reason phrase on success, or null.
 * onPostExecute then shows a Toast on failure, or on success when the call came from the debug
 * dialog. Failures are kept in the instance fields success and error_code, and
 * registrationErrorHandling maps error text in the reply to a code.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegisterDeviceTask extends AsyncTask<String, Void, String> {
    private String mRegId;
    private String mUuid;
    private long mInstallDate;
    public Context mContext;
    private boolean success = false;
    /**
     * An instance field that starts at 0 and is set only on failure paths.
     */
    private int error_code;

    private static String TAG = "com.allalin.kiosk.IAP.tasks.RegisterDeviceTask";

    private boolean mIsFromDebugDialog;

    public RegisterDeviceTask(String regId, String uuid, long installDate, Context c, boolean isFromDebugDialog) {
        mRegId = regId;
        mUuid = uuid;
        mInstallDate = installDate;
        mContext = c;
        mIsFromDebugDialog = isFromDebugDialog;
    }


    @Override
    protected String doInBackground(String... regId_array) {
        // The flag is reset at the start of each run.
        success = true;
        try {

            String url = PlistProperties.getServerUrl() + "registerDevice";
            HttpRequest request = KioskUtil.postRequest(url);
            Map<String, String> nameValuePairs = new HashMap<String, String>();

            TMLog.d(this.getClass(), "Values: " + PlistProperties.getAppKey() + " ; " + mUuid.replace("-", ""));
            TMLog.d(this.getClass(), "Reg id : " + mRegId);

            nameValuePairs.put("app_key", PlistProperties.getAppKey());
            nameValuePairs.put("token", mRegId);
            // Hyphens are stripped, so "ab-12-cd" is sent as "ab12cd". The log line above shows
            // the same stripped form. A null mUuid throws there and ends in the IOException code.
            nameValuePairs.put("uuid", mUuid.replace("-", ""));
            nameValuePairs.put("type", DeviceUtil.getDeviceType());
            nameValuePairs.put("os_version", "" + android.os.Build.VERSION.SDK_INT);
            nameValuePairs.put("device_model", DeviceUtil.getDeviceModel());

            // Only registrations from the debug dialog send a device name and mark the device as a
            // test device.
            if (mIsFromDebugDialog) {
                nameValuePairs.put("name", KioskUtil.getDeviceName(mContext));
                nameValuePairs.put("test_device", "1");
            }

            nameValuePairs.put("app_version", PlistProperties.getAppVersion());
            nameValuePairs.put("twixl_version", PlistProperties.getTwixlPublisherVersion());
            nameValuePairs.put("twixl_build", PlistProperties.getTwixlPublisherBuild());
            nameValuePairs.put("entitlement_url", PlistProperties.getEntitlementsUrl());
            nameValuePairs.put("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle());
            nameValuePairs.put("entitlement_token", KioskUtil.getEntitlementsToken(mContext));
            nameValuePairs.put("screen_width", "" + ReaderApplication.getScreenWidth());
            nameValuePairs.put("screen_height", "" + ReaderApplication.getScreenHeight());
            nameValuePairs.put("supported_formats", "pdf,jpg");
            // Keep the entitlements token out of the log
            Map<String, String> loggedValues = new HashMap<String, String>(nameValuePairs);
            loggedValues.remove("entitlement_token");
            TMLog.i(this.getClass(), "register " + loggedValues.toString());
            request.form(nameValuePairs);
            if (request.ok()) {
                String response = request.body();
                // A 200 reply still fails if its body contains "error" in any case. For example,
                // {"errors":[]} counts as a failure. Locale.ENGLISH keeps the lower-casing
                // independent of the device locale.
                if (!response.toLowerCase(Locale.ENGLISH).contains("error")) {
                    // The reason phrase, such as "OK", is the non-null result that onPostExecute
                    // treats as success.
                    return request.message();
                } else {
                    // The original body is passed, not the lower-cased one, so the keyword
                    // matching there is case-sensitive. For example, "Invalid UUID" does not match
                    // "uuid".
                    registrationErrorHandling(response);
                }
            } else {
                success = false;
                error_code = ErrorCodes.HttpHostConnectionException;
            }
        } catch (Exception e) {
            success = false;
            error_code = ErrorCodes.IOException;
        }
        if (!success) {
            TMLog.e(this.getClass(), "Error registering push " + error_code);
        }
        // Every failure path falls through to here, so onPostExecute receives null.
        return null;

    }

    /**
     * The checks are independent and the last match wins. For example, "invalid token type" ends
     * with Invalid_token, not Invalid_type. Text that matches none of them leaves the previous error_code.
     */
    private void registrationErrorHandling(String error_string) {
        success = false;
        TMLog.e(RegisterDeviceTask.class, "Error while registering your device " + error_string);

        if (error_string.contains("type")) {
            error_code = ErrorCodes.Invalid_type;

        }

        if (error_string.contains("token")) {
            error_code = ErrorCodes.Invalid_token;

        }
        if (error_string.contains("application key")) {
            error_code = ErrorCodes.Invalid_app_key;

        }

        if (error_string.contains("uuid")) {
            error_code = ErrorCodes.Invalid_UUID;

        }

        if (error_string.contains("os_version")) {
            error_code = ErrorCodes.Invalid_os_version;

        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Failure is detected by either a null result or a false flag. An exception path returns
        // null with IOException.
        if (result == null || !success) {
            // Runs on the main thread after doInBackground. The application context is used for
            // the Toast instead of the stored context.
            TMLog.e(this.getClass(), "There was an error while registering your device. Error message " + ErrorCodes.getMessage(error_code));
            Toast.makeText(mContext.getApplicationContext(), "There was an error while registering your device. Error message " + ErrorCodes.getMessage(error_code), Toast.LENGTH_LONG).show();
        } else {
            // A normal successful registration shows nothing.
            if (mIsFromDebugDialog) {
                Toast.makeText(mContext.getApplicationContext(), "Your device is now registered as a test device", Toast.LENGTH_LONG).show();
            }
        }
    }


}
