/*
 * Stand-in for Amazon's In-App Purchasing listener, which no registry serves.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

public interface PurchasingListener {

    void onUserDataResponse(UserDataResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onProductDataResponse(ProductDataResponse response);
}
