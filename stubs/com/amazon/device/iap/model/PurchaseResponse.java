/*
 * Stand-in for Amazon's In-App Purchasing purchase response, which no registry serves: the
 * purchase failed, so nothing is bought.
 */
package com.amazon.device.iap.model;

public class PurchaseResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestId requestId;

    public PurchaseResponse(RequestId requestId) {
        this.requestId = requestId;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        // Fixed FAILED, unlike the real response.
        return RequestStatus.FAILED;
    }

    public Receipt getReceipt() {
        return null;
    }

    public UserData getUserData() {
        return new UserData();
    }
}
