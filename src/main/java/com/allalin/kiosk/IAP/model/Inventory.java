package com.allalin.kiosk.IAP.model;

import com.allalin.kiosk.IAP.util.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * What a Play inventory query returned: the verified purchases owned and the store listing per SKU.
 */
public class Inventory {

    private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * True only for SKUs passed in through addPurchase.
     */
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public void addSkuDetails(SkuDetails d) {
        // Keyed by SKU, so a second entry for the same SKU replaces the first.
        mSkuMap.put(d.getSku(), d);
    }

    public void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
