/*
 * Stand-in for the Amazon in-app purchasing SDK's ProductDataResponse, which cannot be had here. This build's
 * flavour never selects the Amazon managers: it only lets them compile.
 */
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.Map;

public class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus mStatus;

    public ProductDataResponse(RequestStatus status) {
        mStatus = status;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    /** Only a successful answer holds products; this stand-in never gives one. */
    public Map<String, Product> getProductData() {
        return Collections.emptyMap();
    }
}
