/*
 * Stand-in for the Amazon in-app purchasing SDK's PurchasingService, which cannot be had here. This build's
 * flavour never selects the Amazon managers: it only lets them compile.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;
import java.util.UUID;

/** No store runs here: every request is answered NOT_SUPPORTED, so nothing is ever paid. */
public final class PurchasingService {
    private static final UserData NO_USER = new UserData(null, null);
    private static PurchasingListener sListener;

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static void getUserData() {
        sListener.onUserDataResponse(new UserDataResponse(requestId(), UserDataResponse.RequestStatus.NOT_SUPPORTED, NO_USER));
    }

    public static void getPurchaseUpdates(boolean reset) {
        sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId(), PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, NO_USER));
    }

    public static void purchase(String sku) {
        sListener.onPurchaseResponse(new PurchaseResponse(requestId(), PurchaseResponse.RequestStatus.NOT_SUPPORTED, NO_USER));
    }

    public static void getProductData(Set<String> skus) {
        sListener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.NOT_SUPPORTED));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {}

    private static String requestId() {
        return UUID.randomUUID().toString();
    }
}
