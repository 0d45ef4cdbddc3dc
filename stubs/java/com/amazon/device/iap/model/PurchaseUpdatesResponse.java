/*
 * Stand-in for the Amazon in-app purchasing SDK's PurchaseUpdatesResponse, which cannot be had here. This build's
 * flavour never selects the Amazon managers: it only lets them compile.
 */
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.List;

public class PurchaseUpdatesResponse extends UserResponse<PurchaseUpdatesResponse.RequestStatus> {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    public PurchaseUpdatesResponse(String requestId, RequestStatus status, UserData userData) {
        super(requestId, status, userData);
    }

    /** Nothing is ever paid here, so there are no receipts. */
    public List<Receipt> getReceipts() {
        return Collections.emptyList();
    }

    public boolean hasMore() {
        return false;
    }
}
