/*
 * Connects Amazon Appstore purchasing callbacks to the kiosk activity. Construction runs an
 * InventoryTask. When it succeeds, the task's products, subscriptions and categories replace this
 * class's static collections, product data is requested for the product SKUs, and the activity is
 * told the inventory is finished straight away. Prices come later: onProductDataResponse hands the
 * response to ItemDataAsyncTask_, whose UI-thread completion writes each price onto the matching
 * product and refreshes the shared adapter. User data responses go to GetUserIdAsyncTask_, and
 * purchase responses map the request id back to a product and start its download.
 */
package com.allalin.kiosk.IAP.amazon;

import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.IAP.tasks.InventoryTask;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * AmazonObserver handles callbacks from the Amazon Appstore with regard to:
 * - the user
 * - purchase response
 * - product data response
 * - etc.
 */
@Deprecated
public class AmazonObserver_ implements PurchasingListener {
    /**
     * Set by GetUserIdAsyncTask_ only when the user data request succeeds; null until then.
     */
    public static String currentUser;

    /**
     * Static, so shared by every observer instance; a successful inventory load replaces the whole
     * map instead of filling it. Price updates look products up here by the Amazon SKU.
     */
    private static Map<String, Product> mProducts = new HashMap<String, Product>();
    private static ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
    private static ArrayList<String> mCategories = new ArrayList<String>();

    /**
     * Receives the inventory result and is the context used for publication downloads.
     */
    private KioskActivity mKioskActivity;


    /**
     * The inventory load starts as soon as the observer is built, so the activity must be ready to
     * receive onInventoryFinished.
     */
    public AmazonObserver_(KioskActivity activity) {
        mKioskActivity = activity;

        // Start the store
        getInventory();
    }

    /**
     * Load the inventory, then request the product data from the Amazon Appstore.
     */
    private void getInventory() {

        // Inside this anonymous task, unqualified names such as success, error_code, mContext and
        // mProducts are the task's own fields; the class-qualified names on the left are this
        // observer's statics.
        InventoryTask inventoryTask = new InventoryTask(mKioskActivity) {
            @Override
            protected void onPostExecute(Void result) {
                // On failure the statics keep their previous values, no product data is requested
                // and the activity gets no inventory callback from here.
                if (!success) {
                    TMLog.e(getClass(), "There was an error connecting to the server. Error : " + ErrorCodes.getMessage(error_code));

                    Toast.makeText(mContext.getApplicationContext(), "There was an error connecting to the server. Error : " + ErrorCodes.getMessage(error_code), Toast.LENGTH_LONG).show();
                } else {
                    //set all catchable variables in the global scope of this AmazonObserver
                    AmazonObserver_.mProducts = mProducts;
                    AmazonObserver_.mSubscriptions = mSubscriptions;
                    AmazonObserver_.mCategories = mCategories;

                    // Needs AmazonObserver_.this because the call is made from inside the
                    // anonymous task.
                    AmazonObserver_.this.getProductsInformation();
                }
            }
        };
        inventoryTask.execute();
    }


    /**
     * Makes a call to the Amazon Appstore in order to gather product data
     */
    private void getProductsInformation() {
        HashSet<String> skus_set = KioskUtil.skusFromProductsAsSet(mProducts);
        // With no product SKUs the Amazon call is skipped, so no price update arrives.
        if (skus_set.size() != 0) {
            PurchasingService.getProductData(skus_set);
        }
        // Report the inventory right away instead of waiting for the getProductData callback
        mKioskActivity.onInventoryFinished(mProducts, mSubscriptions, mCategories);
    }

    @Override
    public void onUserDataResponse(UserDataResponse getUserIdResponse) {
        TMLog.i(getClass(), "onGetUserIdResponse");
        // The status check runs off the UI thread; on success that task stores the user id and
        // then requests purchase updates.
        new GetUserIdAsyncTask_().execute(getUserIdResponse);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse itemDataResponse) {
        TMLog.i(getClass(), "On item data response");
        // Subclassed so the prices gathered in the background are applied in onPostExecute on the
        // UI thread, where products and the adapter can be touched.
        new ItemDataAsyncTask_() {
            @Override
            protected void onPostExecute(Void result) {
                // This allows it to show the price on the preview of the product/store
                for (Map.Entry<String, String> price : prices.entrySet()) {
                    // SKUs from Amazon that match no known product are ignored.
                    Product product = mProducts.get(price.getKey());
                    if (product != null)
                        product.price = price.getValue();
                }

                KioskActivity.adapter.notifyDataSetChanged();
            }
        }.execute(itemDataResponse);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // Purchase updates are only logged and change no state.
        TMLog.i(getClass(), "onPurchaseUpdatesResponse");
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

        // The product is found in DownloadHandler.amazonRequestMap by the response's request id.
        switch (purchaseResponse.getRequestStatus()) {
            // An already-owned product is treated like a successful purchase: both download the
            // publication.
            case ALREADY_PURCHASED:
                TMLog.i(getClass(), "PurchaseResponse -- ALREADY_ENTITLED");
                Product p = DownloadHandler.amazonRequestMap.get(purchaseResponse.getRequestId());
                DownloadHandler.downloadPublication(mKioskActivity, p);
                break;
            // Invalid SKU, failure and unknown statuses only log; nothing is downloaded or shown
            // to the user.
            case INVALID_SKU:
                TMLog.i(getClass(), "PurchaseResponse -- INVALID_SKU");
                break;
            case FAILED:
                TMLog.i(getClass(), "PurchaseResponse -- FAILED");
                break;
            case SUCCESSFUL:
                TMLog.i(getClass(), "PurchaseResponse -- SUCCESSFUL");
                // Reuses p from the ALREADY_PURCHASED case, because all cases of a switch share
                // one scope.
                p = DownloadHandler.amazonRequestMap.get(purchaseResponse.getRequestId());
                DownloadHandler.downloadPublication(mKioskActivity, p);
                break;
            default:
                TMLog.i(getClass(), "PurchaseResponse -- Undefined");
                break;
        }
    }
}
