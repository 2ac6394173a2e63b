/*
 * Receives the callbacks of the Amazon in-app purchasing service and keeps what they return. The
 * constructor fills the SKU set with the monthly and yearly subscriptions. AppStoreUtil registers
 * one instance, requests product data for that set, and later tests getProducts for a SKU.
 * onProductDataResponse replaces the product map, onUserDataResponse records the user and
 * marketplace, onPurchaseUpdatesResponse asks for further pages while more exist, and
 * onPurchaseResponse only logs.
 */
package com.rentetra.android.loginbox.util;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonPurchasingListener implements PurchasingListener {

    private static final String TAG = "AmazonPurchasingListener";

    public static String AMAZON_MONTHLY = "LoginBox_Pro_Monthly_MAIN";
    public static String AMAZON_YEARLY = "LoginBox_Pro_Yearly_MAIN";


    private String currentUserId = null;
    private String currentMarketplace = null;
    /**
     * Empty until a successful product-data response replaces it. It is keyed by SKU, and
     * getProducts hands out this same map.
     */
    private Map<String, Product> products = new HashMap<String, Product>();
    final Set<String> productSkus;
    /**
     * Passed as the reset flag of every follow-up getPurchaseUpdates call; nothing here changes
     * it.
     */
    private boolean reset = false;

    public AmazonPurchasingListener() {

        productSkus = new HashSet<String>();
        productSkus.add(AMAZON_MONTHLY);
        productSkus.add(AMAZON_YEARLY);

        Log.v("AMazon Callback", "Validating SKUs with Amazon");
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch(status) {
            case SUCCESSFUL:
                // Only a successful response overwrites these. On FAILED the earlier values, null
                // at first, stay.
                currentUserId = response.getUserData().getUserId();
                currentMarketplace = response.getUserData().getMarketplace();
                break;
            case FAILED:
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                for (final Receipt receipt : response.getReceipts()) {
                }
                //request the next page of receipts when more are available
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(reset);
                }
                break;
            case FAILED:
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // Log the status of the purchase response
        Log.v(TAG, String.format("onPurchaseResponse reciept: %s\n request status: %s\n requestId: %s\n UserData: %s\n ", response.getReceipt(), response.getRequestStatus(), response.getRequestId(), response.getUserData().toString()));
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // populate products list
                final Set<String> unavailableSkus = response.getUnavailableSkus();
                // Requested SKUs that the service did not return are only logged, and they are
                // absent from the new product map.
                for(String s : unavailableSkus)
                    Log.v(TAG, "Unavailable SKU:" + s);

                // The whole map is swapped, so a SKU missing from a later response no longer
                // counts in AppStoreUtil's pro check.
                products = response.getProductData();
                for(String key : products.keySet()) {
                    Product product = products.get(key);
                    Log.v(TAG, String.format("Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", product.getTitle(), product.getProductType(), product.getSku(), product.getPrice(), product.getDescription()));
                }
                break;
            case FAILED:
                Log.v(TAG, "ProductDataRequestStatus: FAILED");
                break;
        }
    }

    public void intitiatePurchase(String sku) {
        // The purchase outcome is not returned here; it arrives later through onPurchaseResponse.
        PurchasingService.purchase(sku).toString();
    }

    public Map<String, Product> getProducts() {
        return products;
    }

    public Set<String> getProductsSKUS() { return productSkus; }
}
