/*
 * Stand-in for Amazon's In-App Purchasing purchase updates response, which no registry serves:
 * the request failed, so there is no receipt.
 */
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.List;

public class PurchaseUpdatesResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestId requestId;

    public PurchaseUpdatesResponse(RequestId requestId) {
        this.requestId = requestId;
    }

    public RequestStatus getRequestStatus() {
        // Fixed FAILED, unlike the real response.
        return RequestStatus.FAILED;
    }

    public List<Receipt> getReceipts() {
        return Collections.emptyList();
    }

    public boolean hasMore() {
        return false;
    }
}
