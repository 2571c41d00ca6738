/*
 * Posts a "signin" request to the entitlements server in the background, combining device and app
 * fields with every query parameter from the given Uri, and parses the reply body as JSON.
 * onPostExecute then points the WebView at a signin_error page carrying the server's error, or
 * stores a received token with KioskUtil and loads the signin_succeeded page. Any failure in the
 * background step yields a null result.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.github.kevinsawicki.http.HttpRequest;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.entitlements.EntitlementsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EntitlementsSignupTask extends AsyncTask<Void, Void, JSONObject> {

    public static final String TAG = "com.allalin.kiosk.IAP.tasks.EntitlementsSignupTask";
    Context mContext;
    WebView mWebview;
    Uri mUri;

    public EntitlementsSignupTask(WebView webview, Uri uri) {
        super();
        this.mContext = webview.getContext();
        this.mWebview = webview;
        this.mUri = uri;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            HttpRequest request = KioskUtil.postRequest(EntitlementsUtil.urlForAction("signin"));

            Map<String, String> nameValuePairs = new HashMap<String, String>();
            nameValuePairs.put("do", "signin");
            nameValuePairs.put("app_id", mContext.getPackageName());
            nameValuePairs.put("udid", DeviceUtil.getUUID(mContext));
            nameValuePairs.put("device_model", DeviceUtil.getDeviceModel());
            nameValuePairs.put("app_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);

            // Added after the fixed fields, so a query parameter with the same name replaces them,
            // e.g. a "udid" in the Uri overrides the device UUID; each name maps to its first
            // value.
            Set<String> querystrings = mUri.getQueryParameterNames();
            for (String string : querystrings) {
                nameValuePairs.put(string, mUri.getQueryParameter(string));
            }


            // copy of the parameters for logging, with the password masked
            Map<String, String> nameValuePairsDebug = new HashMap<String, String>();
            for(Map.Entry<String, String> entry : nameValuePairs.entrySet()) {
                try {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if(entry.getKey().equalsIgnoreCase("password"))
                    {
                        // Builds a string of NUL chars as long as the password and turns each into
                        // "*", e.g. "abc" becomes "***"; a null value throws and the inner catch
                        // leaves that key out of the log copy.
                        value = new String(new char[value.length()]).replace("\0", "*");
                    }
                    nameValuePairsDebug.put(key, value);
                } catch(Exception e) {

                }
            }
            TMLog.i(getClass(), "signin " + nameValuePairsDebug.toString());


            request.form(nameValuePairs);

            // Only an HTTP 200 reply is parsed; any other status is logged and the task returns
            // null.
            if (request.ok()) {
                return new JSONObject(request.body());
            } else {
                TMLog.e(getClass(), "Error " + request.message());
            }
        } catch (Exception e) {
            TMLog.e(getClass(), "Error " + e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject json_result) {

        try {
            // Logs "token received" in place of the reply when a token is present, so the token
            // itself stays out of the log.
            TMLog.i(getClass(), "Result:" + (json_result != null && json_result.has("token") ? "token received" : json_result));

            // "error" is checked before "token", so a reply holding both is handled as a failure.
            if (json_result.has("error")) {
                mWebview.loadUrl(EntitlementsUtil.urlForAction("signin_error", "error", json_result.getString("error")));
            } else if (json_result.has("token")) {
                String token = json_result.getString("token");
                KioskUtil.setEntitlementsToken(mContext, token);
                mWebview.loadUrl(EntitlementsUtil.urlForAction("signin_succeeded", "token", token));

            }
        } catch (Exception e) {
            TMLog.e(getClass(), "Error : " + e);
        }
    }

}
