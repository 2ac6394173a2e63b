/*
 * Stand-in for Amazon's In-App Purchasing service, which no registry serves and no store answers
 * here: every request fails, so nothing is ever owned and nothing is bought.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;

import java.util.Set;

public class PurchasingService {

    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId requestId = new RequestId();
        // Answers at once on the calling thread; the real service answers asynchronously.
        listener.onProductDataResponse(new ProductDataResponse(requestId));
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId));
        return requestId;
    }

    public static RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        listener.onPurchaseResponse(new PurchaseResponse(requestId));
        return requestId;
    }
}
