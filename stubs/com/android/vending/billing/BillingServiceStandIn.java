// Stand-in for the device's Google Play billing service (In-app Billing v3), which IabHelper binds
// and calls through IInAppBillingService. It answers unpaid: nothing is owned and a buy request is
// never completed (USER_CANCELED; ITEM_ALREADY_OWNED for an owned item). Queried SKUs get a listing
// with a price in the default locale's currency. Only a test's own calls change that: markOwned
// makes an item owned; completeNextPurchase makes the next buy request for an item answer OK with a
// buy intent, fills the intent it returned with what Play's purchase screen gives back (response
// code, purchase JSON and its signature) for the test to deliver to the activity, and the item is
// then owned. Purchases are signed with the private key the test passes, so the app accepts them
// only when its public key is the matching one.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ERROR = 6;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final double PRICE = 2.99;

    private static class Owned {
        long time;
        String token;
        PrivateKey key;
    }

    private static class NextPurchase {
        Context context;
        PrivateKey key;
        Intent result;
    }

    private static final Map<String, Owned> sOwned = new LinkedHashMap<String, Owned>();
    private static final Map<String, NextPurchase> sNextPurchases = new LinkedHashMap<String, NextPurchase>();

    public static synchronized void markOwned(String sku, PrivateKey signingKey) {
        Owned o = new Owned();
        o.time = System.currentTimeMillis();
        o.token = "standin." + sku + "." + o.time;
        o.key = signingKey;
        sOwned.put(sku, o);
    }

    /** The returned intent is filled in when the buy request comes (the buy intent is made in the given context). */
    public static synchronized Intent completeNextPurchase(Context context, String sku, PrivateKey signingKey) {
        NextPurchase n = new NextPurchase();
        n.context = context;
        n.key = signingKey;
        n.result = new Intent();
        sNextPurchases.put(sku, n);
        return n.result;
    }

    public static synchronized void clearOwned() {
        sOwned.clear();
        sNextPurchases.clear();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle b = new Bundle();
        ArrayList<String> details = new ArrayList<String>();
        try {
            // Every SKU gets the one fixed price, with the SKU as title and description. Play
            // gives each product its own listing and leaves unknown SKUs out of DETAILS_LIST, but
            // this stub lists any SKU asked for.
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                JSONObject o = new JSONObject();
                o.put("productId", sku);
                o.put("type", type);
                o.put("price", NumberFormat.getCurrencyInstance().format(PRICE));
                o.put("title", sku);
                o.put("description", sku);
                details.add(o.toString());
            }
        } catch (JSONException e) {
            b.putInt("RESPONSE_CODE", ERROR);
            return b;
        }
        b.putInt("RESPONSE_CODE", OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        synchronized (BillingServiceStandIn.class) {
            if (sOwned.containsKey(sku) || !sNextPurchases.containsKey(sku)) {
                b.putInt("RESPONSE_CODE", sOwned.containsKey(sku) ? ITEM_ALREADY_OWNED : USER_CANCELED);
                return b;
            }
            NextPurchase n = sNextPurchases.remove(sku);
            markOwned(sku, n.key);
            try {
                String json = purchaseJson(packageName, sku, sOwned.get(sku)).put("developerPayload", developerPayload).toString();
                n.result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json, n.key));
            } catch (JSONException | GeneralSecurityException | java.io.UnsupportedEncodingException ex) {
                b.putInt("RESPONSE_CODE", ERROR);
                return b;
            }
            Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
            b.putInt("RESPONSE_CODE", OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(n.context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        }
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (BillingServiceStandIn.class) {
            // Only "inapp" is answered, so "subs" always gives empty lists here, unlike Play,
            // which returns owned subscriptions. continuationToken is ignored and
            // INAPP_CONTINUATION_TOKEN is never set, since everything comes back in one bundle.
            if ("inapp".equals(type)) {
                for (Map.Entry<String, Owned> e : sOwned.entrySet()) {
                    try {
                        String json = purchaseJson(packageName, e.getKey(), e.getValue()).toString();
                        skus.add(e.getKey());
                        data.add(json);
                        signatures.add(sign(json, e.getValue().key));
                    } catch (JSONException | GeneralSecurityException | java.io.UnsupportedEncodingException ex) {
                        b.putInt("RESPONSE_CODE", ERROR);
                        return b;
                    }
                }
            }
        }
        b.putInt("RESPONSE_CODE", OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    private static JSONObject purchaseJson(String packageName, String sku, Owned owned) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("packageName", packageName);
        o.put("productId", sku);
        o.put("purchaseTime", owned.time);
        o.put("purchaseState", 0);
        o.put("purchaseToken", owned.token);
        return o;
    }

    private static String sign(String json, PrivateKey key) throws GeneralSecurityException, java.io.UnsupportedEncodingException {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(key);
        sig.update(json.getBytes("UTF-8"));
        return android.util.Base64.encodeToString(sig.sign(), android.util.Base64.NO_WRAP);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (BillingServiceStandIn.class) {
            for (Iterator<Owned> it = sOwned.values().iterator(); it.hasNext(); ) {
                if (it.next().token.equals(purchaseToken)) {
                    it.remove();
                    return OK;
                }
            }
        }
        return ITEM_NOT_OWNED;
    }
}
