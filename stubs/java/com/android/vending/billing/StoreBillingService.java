/*
 * Stand-in for the store app's billing service, bound for the billing intent
 * (com.android.vending.billing.InAppBillingService.BIND) by the start and the tests, as the
 * store app would be. It answers unpaid: it owns nothing until a caller's own recordPurchase,
 * and knows only the products that addProduct registered. No store screen runs here: the buy
 * intent's result is delivered by whoever plays the store, cancelled unless it paid.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StoreBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String> mPrices = new LinkedHashMap<String, String>();
    /** Purchase token to the purchase data (JSON with productId and purchaseToken). */
    private final Map<String, JSONObject> mPurchases = new LinkedHashMap<String, JSONObject>();

    public StoreBillingService(Context context) {
        mContext = context;
    }

    public void addProduct(String sku, String price) {
        mPrices.put(sku, price);
    }

    /** Records a paid purchase and gives the result data that the store hands back for it. */
    public Intent recordPurchase(String sku) throws JSONException {
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject().put("productId", sku).put("purchaseToken", token);
        mPurchases.put(token, purchase);
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mPrices.containsKey(sku)) {
                try {
                    details.add(new JSONObject().put("productId", sku).put("price", mPrices.get(sku)).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        for (JSONObject purchase : mPurchases.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                return response(RESULT_ITEM_ALREADY_OWNED);
            }
        }
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : mPurchases.values()) {
            skus.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add("");
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mPurchases.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", code);
        return result;
    }
}
