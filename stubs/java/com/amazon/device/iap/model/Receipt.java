/*
 * Stand-in for the Amazon in-app purchasing SDK's Receipt, which cannot be had here. This build's
 * flavour never selects the Amazon managers: it only lets them compile.
 */
package com.amazon.device.iap.model;

import org.json.JSONObject;

public interface Receipt {
    String getReceiptId();
    String getSku();
    ProductType getProductType();
    boolean isCanceled();
    JSONObject toJSON();
}
