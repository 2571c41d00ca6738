package com.allalin.kiosk.IAP.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Play store listing of one SKU, parsed from the billing service's details JSON.
 */
public class SkuDetails {
	private String mSku;
	private String mPrice;
	private String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getDescription() {
		return mDescription;
	}
}
