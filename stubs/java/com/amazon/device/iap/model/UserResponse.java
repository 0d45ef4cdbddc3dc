/*
 * Part of the stand-in for the Amazon in-app purchasing SDK (not a class of that SDK): what the
 * user, purchase and purchase-update answers share, a request id, a status and the user.
 */
package com.amazon.device.iap.model;

public abstract class UserResponse<S> {
    private final String mRequestId;
    private final S mStatus;
    private final UserData mUserData;

    UserResponse(String requestId, S status, UserData userData) {
        mRequestId = requestId;
        mStatus = status;
        mUserData = userData;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public S getRequestStatus() {
        return mStatus;
    }

    public UserData getUserData() {
        return mUserData;
    }
}
