/*
 * Stand-in for the Amazon in-app purchasing SDK's PurchasingListener, which cannot be had here. This build's
 * flavour never selects the Amazon managers: it only lets them compile.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

public interface PurchasingListener {
    void onUserDataResponse(UserDataResponse response);
    void onProductDataResponse(ProductDataResponse response);
    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
    void onPurchaseResponse(PurchaseResponse response);
}
