/*
 * Stand-in for the Amazon in-app purchasing SDK's UserDataResponse, which cannot be had here. This build's
 * flavour never selects the Amazon managers: it only lets them compile.
 */
package com.amazon.device.iap.model;

public class UserDataResponse extends UserResponse<UserDataResponse.RequestStatus> {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    public UserDataResponse(String requestId, RequestStatus status, UserData userData) {
        super(requestId, status, userData);
    }
}
