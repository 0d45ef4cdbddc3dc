/*
 * Stand-in for the Amazon in-app purchasing SDK's PurchaseResponse, which cannot be had here. This build's
 * flavour never selects the Amazon managers: it only lets them compile.
 */
package com.amazon.device.iap.model;

public class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final String mRequestId;
    private final RequestStatus mStatus;
    private final UserData mUserData;

    public PurchaseResponse(String requestId, RequestStatus status, UserData userData) {
        mRequestId = requestId;
        mStatus = status;
        mUserData = userData;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public UserData getUserData() {
        return mUserData;
    }

    /** Only a successful purchase holds a receipt; this stand-in never makes one. */
    public Receipt getReceipt() {
        return null;
    }
}
