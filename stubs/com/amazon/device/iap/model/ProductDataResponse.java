/*
 * Stand-in for Amazon's In-App Purchasing product data response, which no registry serves: the
 * request failed, so no product is known.
 */
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ProductDataResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestId requestId;

    public ProductDataResponse(RequestId requestId) {
        this.requestId = requestId;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        // Fixed FAILED, unlike the real response.
        return RequestStatus.FAILED;
    }

    public Set<String> getUnavailableSkus() {
        return Collections.emptySet();
    }

    public Map<String, Product> getProductData() {
        return Collections.emptyMap();
    }
}
