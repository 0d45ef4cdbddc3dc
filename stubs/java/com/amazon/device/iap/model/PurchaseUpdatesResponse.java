/*
 * Stand-in for the Amazon in-app purchasing SDK's PurchaseUpdatesResponse, which cannot be had here. This build's
 * flavour never selects the Amazon managers: it only lets them compile.
 */
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.List;

public class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final String mRequestId;
    private final RequestStatus mStatus;
    private final UserData mUserData;

    public PurchaseUpdatesResponse(String requestId, RequestStatus status, UserData userData) {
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

    /** Nothing is ever paid here, so there are no receipts. */
    public List<Receipt> getReceipts() {
        return Collections.emptyList();
    }

    public boolean hasMore() {
        return false;
    }
}
