/*
 * Stand-in for the Amazon in-app purchasing SDK's PurchaseResponse, which cannot be had here. This build's
 * flavour never selects the Amazon managers: it only lets them compile.
 */
package com.amazon.device.iap.model;

public class PurchaseResponse extends UserResponse<PurchaseResponse.RequestStatus> {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    public PurchaseResponse(String requestId, RequestStatus status, UserData userData) {
        super(requestId, status, userData);
    }

    /** Only a successful purchase holds a receipt; this stand-in never makes one. */
    public Receipt getReceipt() {
        return null;
    }
}
