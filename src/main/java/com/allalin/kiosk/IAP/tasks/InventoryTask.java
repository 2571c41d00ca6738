/*
 * Fetches the store inventory from the server in the background. doInBackground posts device, app
 * and entitlement fields as a form to the "content" endpoint and passes the JSON reply to
 * parseResult. parseResult fills the protected fields with store settings, categories, products
 * and subscriptions, and saves any new entitlements token. The outcome is reported through success
 * and the static error_code, and inventoryErrorHandling turns a server error string into a code.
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
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.utils.DebugUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryTask extends AsyncTask<Void, Void, Void> {
    protected boolean success = false;
    /**
     * Static, so one value is shared by every InventoryTask. It is written only on failure paths
     * and never cleared here, so it means something only when success is false.
     */
    public static int error_code;
    private String TAG = "com.allalin.kiosk.IAP.tasks.InventoryTask";

    // Possible server's returned data values
    protected Map<String, Product> mProducts = new LinkedHashMap<String, Product>();
    /**
     * Cleared and rebuilt on each successful parse that gets past the error checks.
     */
    protected ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
    /**
     * Replaced only when the reply contains a "categories" key. Otherwise the previous contents
     * stay.
     */
    protected ArrayList<String> mCategories = new ArrayList<String>();
    protected String mSupportEmail = "";
    protected String mStoreTitle = "";
    protected String mCategoriesDownloadTitle = "";
    protected String mPrivacyPolicyButtonTitle = "";
    protected String mPrivacyPolicyUrl = "";

    // If there were any errors on the server's side
    protected String mErrorMessage = "";

    protected Context mContext;

    public InventoryTask(Context c) {
        mContext = c;

    }

    @Override
    protected Void doInBackground(Void... params) {
        TMLog.i(this.getClass(), "Get inventory from Twixl Back end");

        try {

            // "content" is appended directly to the configured server URL, with no separator
            // added.
            String url = PlistProperties.getServerUrl() + "content";
            HttpRequest request = KioskUtil.postRequest(url);
            Map<String, String> nameValuePairs = new HashMap<String, String>();
            nameValuePairs.put("app_key", PlistProperties.getAppKey());
            nameValuePairs.put("uuid", DeviceUtil.getUUID(mContext));
            nameValuePairs.put("type", DeviceUtil.getDeviceType());
            nameValuePairs.put("install_date", String.format("%d", KioskUtil.getInstallDate(mContext)));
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
            // The category currently selected in the kiosk activity, so the server can scope the
            // inventory to it.
            nameValuePairs.put("category", KioskUtil.getSelectedCategory(KioskLocation.kioskActivity));
            nameValuePairs.put("supported_formats", "pdf,jpg");

            // Keep the entitlements token out of the log
            Map<String, String> loggedValues = new HashMap<String, String>(nameValuePairs);
            loggedValues.remove("entitlement_token");
            TMLog.i(this.getClass(), "content" + loggedValues.toString());
            // Sends the map as a form-encoded POST body. ok() then reads the status and is true
            // only for 200, so a 201 or a redirect status takes the failure branch.
            request.form(nameValuePairs);
            // A non-OK HTTP status maps to HttpHostConnectionException. JSON failures map to
            // JsonException, and any other exception maps to Unknown_server_error.
            if (request.ok()) {
                // A body that is not a JSON object throws JSONException, which is caught below as
                // JsonException.
                JSONObject json_result = new JSONObject(request.body());
                // parseResult's return value alone decides success, and it may set error_code
                // itself on failure.
                success = parseResult(json_result);
            } else {
                TMLog.e(this.getClass(), "HttpHostConnectException" + request.message());
                success = false;
                error_code = ErrorCodes.HttpHostConnectionException;
            }
        } catch (JSONException e) {
            TMLog.e(this.getClass(), "JsonException", e);
            success = false;
            error_code = ErrorCodes.JsonException;
        } catch (Exception e) {
            TMLog.e(this.getClass(), "Exception", e);
            success = false;
            error_code = ErrorCodes.Unknown_server_error;
        }
        return null;
    }

    /**
     * Returns result status.
     *
     * @param result_object The JSON response from the server
     * @return true if successful
     */
    private boolean parseResult(JSONObject result_object) {
        String error = "";
        JSONArray products;

        try {

            TMLog.i(InventoryTask.class, "Inventory result:", result_object);

            // "error" is checked before "entitlements_error". Either one aborts before any store
            // field is updated, and only mErrorMessage changes.
            if (result_object.has("error")) {
                error = result_object.getString("error");
                mErrorMessage = error;
                inventoryErrorHandling(error);
                TMLog.e(InventoryTask.class, "Error parsing " + error);
                return false;

            }
            if (result_object.has("entitlements_error")) {
                error = result_object.getString("entitlements_error");
                mErrorMessage = error;
                inventoryErrorHandling(error);
                TMLog.e(InventoryTask.class, "entitlements_error: " + error);
                return false;
            }
            // These optional keys keep their previous values, initially "", when absent from the
            // reply.
            if (result_object.has("support_email")) {
                mSupportEmail = result_object.getString("support_email");
            }
            if (result_object.has("privacy_policy_button_title")) {
                mPrivacyPolicyButtonTitle = result_object.getString("privacy_policy_button_title");
            }
            if (result_object.has("privacy_policy_url")) {
                mPrivacyPolicyUrl = result_object.getString("privacy_policy_url");
            }
            if (result_object.has("store_title")) {
                mStoreTitle = result_object.getString("store_title");
            }
            if (result_object.has("categories")) {
                mCategories.clear();
                JSONArray categories = result_object.getJSONArray("categories");
                for (int i = 0; i < categories.length(); i++) {
                    mCategories.add(categories.getString(i));
                }
            }
            if (result_object.has("categories_downloaded_title")) {
                mCategoriesDownloadTitle = result_object.getString("categories_downloaded_title");
            }
            // The saved token is what the next request sends as entitlement_token.
            if (result_object.has("entitlements")) {
                JSONObject entitlements = result_object.getJSONObject("entitlements");

                // Save the entitlements token
                if (entitlements.has("token")) {
                    String token = entitlements.getString("token");
                    KioskUtil.setEntitlementsToken(mContext, token);

                }
            }
            // The selected category is looked up only when the server returned categories.
            // Otherwise it stays null and every product passes the filter below.
            String selectedCategory = null;
            if (mCategories.size() > 0) {
                selectedCategory = KioskUtil.getSelectedCategory(KioskLocation.kioskActivity);
            }
            // "issues" is required. If it is missing, getJSONArray throws and the parse returns
            // false with JsonException, but the fields and token already stored above keep their
            // new values.
            products = result_object.getJSONArray("issues");
            for (int i = products.length() - 1; i >= 0; i--) {
                JSONObject item = products.getJSONObject(i);
                Product prod = new Product(item);

                // A product is dropped only when the selected category equals the
                // downloaded-categories title, ignoring case, and the product is not downloaded.
                // For example, with title "Downloaded" and selection "downloaded", only downloaded
                // products are kept.
                if (selectedCategory == null || selectedCategory.isEmpty() || !selectedCategory.equalsIgnoreCase(mCategoriesDownloadTitle) || prod.downloaded())
                    mProducts.put(item.getString("identifier"), prod);
            }
            if (mSubscriptions != null) mSubscriptions.clear();
            if (result_object.has("durations")) {
                products = result_object.getJSONArray("durations");
                for (int i = 0; i < products.length(); i++) {
                    JSONObject item = products.getJSONObject(i);
                    // A subscription entry that its constructor rejects is logged and skipped
                    // without failing the parse. A non-object entry, however, fails at
                    // getJSONObject above, outside this try.
                    try {
                        Subscription s = new Subscription(item);
                        mSubscriptions.add(s);
                    } catch (Exception e) {
                        TMLog.e(InventoryTask.class, e);
                    }
                }
            }
            // In debug mode, a fixed test subscription with duration 0 is appended after the
            // server's entries.
            if (DebugUtil.isDebugMode()) {
                Subscription s = new Subscription();
                s.setDescription("Test subscription - static");
                s.setDuration(0);
                s.setIdentifier("android.test.purchased");
                s.setName("android.test.purchased");
                mSubscriptions.add(s);
            }
            return true;
        } catch (JSONException e) {
            // Only JSONException is caught here. Any other exception thrown while parsing reaches
            // doInBackground and becomes Unknown_server_error.
            error_code = ErrorCodes.JsonException;
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The checks run in order and are not exclusive, so the last match wins. For example, an error
     * naming both "app_key" and "type" ends with Invalid_device_type, not Invalid_app_key.
     */
    private static void inventoryErrorHandling(String error) {
        // The matching is case-sensitive substring matching. For example, "Invalid App_Key"
        // matches nothing, and text that matches none of the checks leaves error_code unchanged.
        if (error.contains("app_key")) {
            error_code = ErrorCodes.Invalid_app_key;

        }

        if (error.contains("uuid")) {
            error_code = ErrorCodes.Invalid_UUID;
        }

        if (error.contains("type")) {
            error_code = ErrorCodes.Invalid_device_type;

        }
        if (error.contains("This app requires a publication-based app on the Twixl Distribution Platform")) {
            error_code = ErrorCodes.Not_publication_based;

        }
    }
}
