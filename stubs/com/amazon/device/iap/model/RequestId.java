/*
 * Stand-in for Amazon's In-App Purchasing request id, which no registry serves.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public class RequestId {

    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
