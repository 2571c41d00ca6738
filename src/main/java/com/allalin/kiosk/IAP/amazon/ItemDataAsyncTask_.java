/*
 * Turns an Amazon Appstore product data response into a map from SKU to price. doInBackground
 * reads the first argument passed to execute. For a successful request it logs each unavailable
 * SKU, then stores every returned product's price under its own SKU and logs its details. Any
 * other status leaves the map empty. Callers subclass the task and read prices in onPostExecute,
 * as the observer does to set product prices.
 */
package com.allalin.kiosk.IAP.amazon;

import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.allalin.androidreader.extra.TMLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The ItemDataAsyncTask is called when we make a request to the Amazon
 * Appstore to set all the prices for the products
 */
@Deprecated
class ItemDataAsyncTask_ extends AsyncTask<ProductDataResponse, Void, Void> {

    private String TAG = ItemDataAsyncTask_.class.getCanonicalName();

    /**
     * Public so a subclass's onPostExecute can read it; written only during doInBackground.
     */
    public Map<String, String> prices = new HashMap<String, String>();

    @Override
    protected Void doInBackground(ProductDataResponse... params) {
        // Only the first response is used; any further arguments are ignored.
        final ProductDataResponse itemDataResponse = params[0];
        switch (itemDataResponse.getRequestStatus()) {
            case SUCCESSFUL:
                for (final String s : itemDataResponse.getUnavailableSkus()) {
                    TMLog.i(getClass(), "Unavailable SKU:" + s);
                }

                final Map<String, Product> items = itemDataResponse
                        .getProductData();
                for (final String key : items.keySet()) {
                    final Product i = items.get(key);

                    // Keyed by the product's own SKU, which is the key the observer uses for its
                    // product map.
                    prices.put(i.getSku(), i.getPrice());

                    Log.v(TAG,
                            String.format(
                                    "Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                                    i.getTitle(), i.getProductType(),
                                    i.getSku(), i.getPrice(),
                                    i.getDescription()));
                }

                break;
            // These statuses break without adding entries, so onPostExecute changes no price.
            case FAILED:
            case NOT_SUPPORTED:
            default:
                break;
        }
        return null;
    }
}
