package com.allalin.kiosk.IAP;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Inventory;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Purchase;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.tasks.InventoryTask;
import com.allalin.kiosk.IAP.tasks.SubscriptionTask;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.IabHelper;
import com.allalin.kiosk.IAP.util.IabResult;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.IAP.util.SkuDetails;
import com.allalin.kiosk.KioskActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static holder for the Google Play billing state; every method works on these shared fields, so
 * only one store session exists at a time.
 */
public class IAPManager {

    private static String TAG = IAPManager.class.getCanonicalName();

    public static IabHelper mHelper;
    private static Inventory mInventory;
    private static Context mContext;

    private static Map<String, Product> mProducts = new LinkedHashMap<String, Product>();
    private static ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
    protected static ArrayList<String> mCategories = new ArrayList<String>();

    public static String mSupportEmail = "";
    public static String mStoreTitle = "";
    public static String mCategoriesDownloadTitle = "";
    public static boolean connected = false;

    // Use this to define the settings for the privacy button (title & url)
    public static String mPrivacyPolicyButtonTitle = "";
    public static String mPrivacyPolicyUrl = "";


    /**
     * Interface definition for a callback to be invoked when
     * inventory is finished, and available.
     */
    public interface InventoryFinishedListener {
        /**
         * Called to notify that inventory is finished.
         *
         * @param products      Products from file.
         * @param subscriptions Subscriptions from file.
         * @param categories    Categories available.
         */
        public void onInventoryFinished(Map<String, Product> products, ArrayList<Subscription> subscriptions, ArrayList<String> categories);

        /**
         * Called to notify that the inventory query failed.
         */
        public void onInventoryFailed();
    }

    /**
     * Interface definition for a callback to be invoked when
     * Product is finished, and available.
     */
    public interface PurchaseListener {
        /**
         * Called to notify that purchased is finished.
         *
         * @param purchase Relevant purchase data.
         * @param p        Product purchased.
         */
        public void onPurchasedFinished(Purchase purchase, Product p);

        /**
         * Called to notify that subscription purchased is finished.
         *
         * @param purchase Relevant purchase data.
         * @param s        Subscription purchased.
         */
        public void onPurchasedFinished(Purchase purchase, Subscription s);

        public void onAlreadyPurchased(Product p);

        public void onPurchasedFailed(IabResult result);
    }

    /**
     * Interface definition for a callback to be invoked when
     * services are connected.
     */
    public interface SetupFinishedListener {
        public void onSetupFinished(boolean success);
    }

    /**
     * Start the connection with Google Play
     *
     * @param context  the context used to load the inventory and connect to the billing
     * @param listener the listener that will be called when the connection is established (or not).
     */
    public static void takeoff(final Context context, final SetupFinishedListener listener) {

        mContext = context;

        // The task loads products, subscriptions and categories. Its results are copied into the
        // static fields only on success, so a failed load leaves the earlier values in place.
        InventoryTask inventoryTask = new InventoryTask(context) {
            @Override
            protected void onPostExecute(Void result) {

                if (!success) {
                    // The task's own message is preferred; the generic text for error_code is used
                    // only when that message is empty.
                    String error = mErrorMessage;
                    if (TextUtils.isEmpty(error)) {
                        error = ErrorCodes.getMessage(error_code);
                    }

                    TMLog.e(getClass(), "Error : " + error);

                    Toast.makeText(mContext.getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    listener.onSetupFinished(false);
                } else {
                    //set all catchable variables in the global scope of this IAPManager
                    IAPManager.mProducts = mProducts;
                    IAPManager.mSubscriptions = mSubscriptions;
                    IAPManager.mCategories = mCategories;
                    IAPManager.mSupportEmail = mSupportEmail;
                    IAPManager.mStoreTitle = mStoreTitle;
                    IAPManager.mCategoriesDownloadTitle = mCategoriesDownloadTitle;
                    IAPManager.mPrivacyPolicyButtonTitle = mPrivacyPolicyButtonTitle;
                    IAPManager.mPrivacyPolicyUrl = mPrivacyPolicyUrl;
                    ReaderApplication.supportEmail = mSupportEmail;

                    // Check if we got a public key
                    if (!PlistProperties.getPublicKey().equalsIgnoreCase("")) {
                        mHelper = new IabHelper(mContext, PlistProperties.getPublicKey());
                        // Setup success or failure is reported to KioskActivity.mKioskActivity,
                        // not to the listener passed to takeoff. That listener is only called on
                        // the failure paths above.
                        IAPManager.setupIabHelper(KioskActivity.mKioskActivity);
                    } else {
                        TMLog.e(IAPManager.class, "Android Public key is missing");
                        listener.onSetupFinished(false);
                    }
                }
            }
        };
        inventoryTask.execute();
    }

    /**
     * mHelper must be non-null, because takeoff assigns it just before calling this.
     */
    public static void setupIabHelper(final SetupFinishedListener listener) {

        // Start the connection with the android store.
        // The listeners should be initialized before calling this method
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    TMLog.e(getClass(), "Unable to connect to the store: " + result.getMessage());
                    Toast.makeText(mContext, "Unable to connect to the store", Toast.LENGTH_LONG).show();
                    // notify the activity we're not connected
                    listener.onSetupFinished(false);
                } else {
                    // notify the activity that the billing was initialized successfully
                    listener.onSetupFinished(true);

                    // We're connected to the store through the listeners
                    mHelper.flagEndAsync();
                }
            }
        });
    }

    /**
     * Requires a helper that has finished setup. If an async operation is still in progress,
     * nothing is queried and the listener is never called.
     */
    public static void getInventory(final InventoryFinishedListener listener) {

        // Listener that's called when we finish querying the items and subscriptions we own
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // Is it a failure?
                if (result.isFailure()) {
                    TMLog.e(IAPManager.class, "Failed to query inventory: " + result);
                    connected = false;
                    // Response -1003 is still reported through onInventoryFinished, with the
                    // loaded products and an emptied subscription list. Any other failure calls
                    // onInventoryFailed. Both paths leave connected false.
                    if (result.getResponse() == -1003) {
                        mSubscriptions.clear();
                        listener.onInventoryFinished(mProducts, mSubscriptions, mCategories);
                    } else {
                        listener.onInventoryFailed();
                    }
                    return;
                }

                TMLog.d(IAPManager.class, "Query inventory was successful.");

                // Stored so launchPurchase can check ownership. It stays null until one query has
                // succeeded, and purchases are refused until then.
                mInventory = inventory;

                // Get price & status for each product
                for (String detailsku : KioskUtil.skusFromProducts(mProducts)) {
                    SkuDetails detail = inventory.getSkuDetails(detailsku);
                    addPriceAndStatusInfo(detail, detailsku, inventory.hasPurchase(detailsku));
                }

                // Get price & status for each subscription
                int counter = mSubscriptions.size();
                List<String> subs_skus = KioskUtil.skusFromSubscriptions(mSubscriptions);
                for (String detailsku : subs_skus) {
                    SkuDetails detail = inventory.getSkuDetails(detailsku);
                    counter -= 1;
                    // A subscription with no store details keeps the price and description it had
                    // from the inventory file.
                    if (detail != null) {
                        mSubscriptions.get(counter).setPrice(detail.getPrice());
                        mSubscriptions.get(counter).setDescription(detail.getDescription());
                    }
                }
                connected = true;
                listener.onInventoryFinished(mProducts, mSubscriptions, mCategories);
            }
        };

        // Start to get each item and category available from the store
        // (will complete in the background)
        if (!mHelper.asyncInProgress())
            mHelper.queryInventoryAsync(true, KioskUtil.skusFromProductsAndSubscriptions(mProducts, mSubscriptions), mGotInventoryListener);
    }

    // Purchase the given product asynchronously
    public static void launchPurchase(Activity activity, Product p, Subscription s, PurchaseListener listener) {
        // Each check shows a dialog and returns without calling the listener.
        if (mHelper == null)
            alert("No connection was made with Google Play");
        else if (mInventory == null)
            alert("No inventory found. Please retrieve an inventory first");
        else {
            // Purchase subscription if we have one
            if (s != null) {
                // A subscription and a product can both be passed. Both flows are then launched,
                // and ownership is not checked for the subscription.
                purchaseSubscription(activity, s, listener);
            }

            // Purchase issue if we have one
            if (p != null) {
                // An owned product is never bought again. The listener is told instead, and no
                // flow is launched.
                if (mInventory.hasPurchase(p.identifier)) {
                    listener.onAlreadyPurchased(p);
                } else {
                    purchase(activity, p, listener);
                }
            }
        }
    }

    /**
     * Purchase the product and run the onPurchasedFinished method at the end
     *
     * @param activity The activity triggering the purchase
     * @param p        The product bought
     * @param listener the listener notified when the purchase succeeds
     */
    private static void purchase(Activity activity, final Product p, final PurchaseListener listener) {

        // Method to be executed when the purchase is done
        // Grant the user the digital item here
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                TMLog.d(IAPManager.class, "Purchase finished: " + result + ", purchase: " + purchase);
                // Failures are only logged; onPurchasedFailed is not called from here.
                if (result.isFailure()) {
                    // Handle error
                    TMLog.e(IAPManager.class, "Error purchasing: " + result);
                    return;
                } else if (purchase.getSku().equals(p.identifier)) {
                    TMLog.d(IAPManager.class, "Purchase successful.");
                    listener.onPurchasedFinished(purchase, p);
                } else {
                    TMLog.e(IAPManager.class, "The SKUs don't match when the item was bought!");
                }
            }
        };
        // The product and subscription flows use different request codes (1336 and 1337).
        int request_token = 1336;

        // Start the purchase flow
        mHelper.launchPurchaseFlow(activity, p.identifier, request_token, mPurchaseFinishedListener);
    }

    /**
     * Purchase the subscription and run the onPurchasedFinished method at the end
     *
     * @param activity The activity triggering the purchase
     * @param s        The subscription bought
     * @param listener the listener notified when the purchase succeeds
     */
    private static void purchaseSubscription(Activity activity, final Subscription s, final PurchaseListener listener) {

        // Method to be executed when the purchase is done
        // Tell the server about the purchase
        final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                TMLog.d(IAPManager.class, "Purchase subscription finished: " + result + ", purchase: " + purchase);

                // We want to submit a new receipt to the server and consume it for Google Play
                final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
                    // The store is rebuilt only after the consume succeeds. A failed consume only
                    // skips the rebuild.
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        if (result.isSuccess()) {
                            // Rebuild the store now that the subscription is active
                            KioskActivity.mKioskActivity.rebuildStoreAfterSubscription();
                        }
                    }
                };

                // A null purchase is ignored entirely, even when the result is a failure.
                if (purchase != null) {
                    if (result.isFailure()) {
                        // Handle error
                        TMLog.e(IAPManager.class, "Error subscription purchasing: " + result);
                        return;
                    } else if (purchase.getSku().equals(s.getIdentifier())) {
                        // The receipt JSON is sent to the server in the background, and the
                        // purchase is then consumed on Google Play. The listener is notified at
                        // once, without waiting for either to finish.
                        SubscriptionTask subscription_task = new SubscriptionTask(mContext, s, purchase.getOriginalJson());
                        subscription_task.execute();

                        // Consume the subscription on Google Play
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        listener.onPurchasedFinished(purchase, s);
                    } else {
                        TMLog.e(IAPManager.class, "The SKUs don't match when the item was bought!");
                    }
                }
            }
        };
        int request_token = 1337;

        // Start the subscription purchase flow
        TMLog.e(IAPManager.class, "Start purchase subscription " + s.getIdentifier());
        mHelper.launchPurchaseFlow(activity, s.getIdentifier(), request_token, mPurchaseFinishedListener, "mypurchasetoken");
    }

    /**
     * Show a message to the user with a basic dialog
     *
     * @param message
     */
    private static void alert(String message) {
        // The dialog is tied to KioskActivity.mKioskActivity rather than to the activity passed to
        // launchPurchase.
        AlertDialog.Builder bld = new AlertDialog.Builder(KioskActivity.mKioskActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * Add price & status for each product
     * Price is provided by Google Play
     * Status can only mean "purchased"
     *
     * @param detail          The productDetails in order to change the price
     * @param detailsku       current sku to identify the product
     * @param alreadyPurchased if the product was bought already by the user
     */
    private static void addPriceAndStatusInfo(SkuDetails detail, String detailsku, boolean alreadyPurchased) {

        // A sku with no Product in the map is skipped.
        Product p = mProducts.get(detailsku);
        if (p != null) {
            // An owned product is marked free and PURCHASED, and its store price is not applied.
            if (alreadyPurchased) {
                p.setFree(true);
                p.setStatus(Product.Status.PURCHASED);
            } else {
                if (detail != null) {
                    p.setPrice(detail.getPrice());
                } else {
                    // The product keeps the price from the inventory file.
                    TMLog.e(IAPManager.class, "Found a product without detail from Google Play and paid in TDP " + p.getIdentifier());
                }
            }
        }
    }

    public static void releaseIAP() {
        if (mHelper != null) mHelper.dispose();
        // Nulling the helper makes later launchPurchase calls show the no-connection dialog
        // instead of using a disposed helper.
        mHelper = null;
    }

}
