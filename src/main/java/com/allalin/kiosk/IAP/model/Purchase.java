/*
 * Holds one Play purchase: its item type, the JSON text as received, and the SKU and token read
 * from it. The constructor parses the JSON once, and the getters return the stored values.
 */
package com.allalin.kiosk.IAP.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Play purchase (its signature already verified): the purchase JSON as Play sent it, SKU and token.
 */
public class Purchase {

    private String mItemType;
    private String mSku;
    private String mToken;
    private String mOriginalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Text that is not valid JSON makes the constructor throw JSONException.
        JSONObject o = new JSONObject(mOriginalJson);
        // optString gives "" when "productId" is missing.
        mSku = o.optString("productId");
        // Reads "token" first and falls back to "purchaseToken"; if both are missing, the token is
        // "".
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
