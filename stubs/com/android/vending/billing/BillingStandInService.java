/*
 * Stand-in for Google Play's billing service, which can't be had here. It answers unpaid: no item is
 * owned and no price is known, and a buy intent leads to BillingStandInBuyActivity, which cancels.
 * Only a test's own call to addOwnedItem makes an item owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class BillingStandInService extends Service {

    private static final ArrayList<String> ownedSkus = new ArrayList<String>();

    public static synchronized void addOwnedItem(String sku) {
        ownedSkus.add(sku);
    }

    public static synchronized void clearOwnedItems() {
        ownedSkus.clear();
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Intent buy = new Intent(BillingStandInService.this, BillingStandInBuyActivity.class);
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingStandInService.this, 0, buy,
                    PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (BillingStandInService.class) {
                for (String sku : ownedSkus) {
                    skus.add(sku);
                    data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku + "\"}");
                    // Each signature is an empty string, unlike Play, which signs each purchase
                    // data string with the app's key.
                    signatures.add("");
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
