/*
 * Chooses between the Amazon and Google Play stores and answers store questions for the app. The
 * choice rests on getStoreShortName: a CHANNEL entry in the manifest meta-data means Amazon. The
 * first time it finds one, it also creates, registers and queries the shared amazonStoreListener.
 * Store URIs, opening the store and the pro checks all branch on that result. The Google Play
 * check reads the bundle from an IInAppBillingService, and the Amazon check reads the listener's
 * product map.
 */
package com.rentetra.android.loginbox.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class AppStoreUtil {

	public static final int NUM_OF_SMALL_QUOTA = 4;

	public static final int NUM_OF_FREE_TAPLETS = 4;
	public static final int MIN_TAPLETS_TO_SHOW_GIFT = 3;

	/**
	 * Set at most once, by getStoreShortName. The Amazon pro check reads it, and this works
	 * because both public pro checks call getStoreShortName first.
	 */
	public static AmazonPurchasingListener amazonStoreListener = null;
	    
    // Keys
    private static final String ITEM_TYPE_INAPP = "subs";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	
	/**
	 * 
	 * Opens the current package in its store.
	 */
	public static void goToMarket(Context context)
	{
		String uri = getAppStoreURI(context);

		Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Needed because context may not be an Activity, and starting an activity from any other
		// context requires a new task.
		goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(goToAppstore);
		} catch (ActivityNotFoundException e) {
			//if no store app handles the uri open the store page in a browser
        	context.startActivity(new Intent(Intent.ACTION_VIEW,
        			Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
		}
	}
	
	
	/**
	 * Without opening the store returns the current uri to the app's store
	 */
	public static String getAppStoreURI(Context context)
	{
		String amazon = getStoreShortName(context);

		String googleUri = "market://details?id=";
		String amazonUri = "http://www.amazon.com/gp/mas/dl/android?p=";

		// Any non-null short name selects the Amazon prefix. With no CHANNEL meta-data the market
		// prefix is used, and either way the package name is appended.
		String uri = (amazon == null) ? googleUri : amazonUri;
		uri += context.getPackageName();

		return uri;
	}
	
	public static boolean isAmazonStore(Context context) {
		
		String appStoreName = getStoreShortName(context);
		// getStoreShortName returns only null or "Amazon", so this is true exactly when CHANNEL
		// meta-data is present.
		if (appStoreName != null && appStoreName.equalsIgnoreCase("Amazon")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the short name of store
	 */
	private static String getStoreShortName(Context context) {

		String storeName = null;

		ApplicationInfo appInfo = null;
		try {
			// GET_META_DATA is needed for appInfo.metaData to be filled in.
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

			return storeName;
		}

		Bundle aBundle = appInfo.metaData;

		if (aBundle != null) {
			String channel = aBundle.getString("CHANNEL");
			// The CHANNEL value itself is not examined; any non-null string marks the Amazon
			// store.
			if (channel != null) {
				if (amazonStoreListener == null) {
					// Create the purchasingListener and register it with PurchasingService.
					amazonStoreListener = new AmazonPurchasingListener();
					PurchasingService.registerListener(context, amazonStoreListener);
					// Product data is requested once, right after registering. Its answer comes
					// later through onProductDataResponse, so the product map can still be empty
					// for a while.
					PurchasingService.getProductData(amazonStoreListener.getProductsSKUS());
				}

				storeName = "Amazon";
			}
		}

		return storeName;
	}

	//Purchase responses
	public static boolean isProPurchased(Context context, IInAppBillingService mInAppService) {
		
		// The Amazon branch checks only the yearly SKU, while the Google Play branch accepts
		// either of two SKUs.
		if (getStoreShortName(context) != null) {
			// Android Amazon Store
			return isProPurchasedAmazon(context, AmazonPurchasingListener.AMAZON_YEARLY);
		}

		// Google Play
		return isProPurchased(context, mInAppService, "loginbox_pro", "loginbox_pro_yearly");
	}

	public static boolean isMonthlyProPurchased(Context context, IInAppBillingService mInAppService) {

		if (getStoreShortName(context) != null) {
			// Android Amazon Store
			return isProPurchasedAmazon(context, AmazonPurchasingListener.AMAZON_MONTHLY);
		}

		// Google Play
		return isProPurchased(context, mInAppService, "loginbox_pro_monthly");
	}

	private static boolean isProPurchasedAmazon(Context context, String amazonSku) {

		// True when the SKU is among the products of the listener's last successful product-data
		// response.
		return amazonStoreListener.getProducts().containsKey(amazonSku);
	}

	/**
	 * Determines if the user has purchased a product it the product list
	 * @return true if product is purchased
	 */
	public static boolean isProPurchased(Context context, IInAppBillingService mInAppService, String  ...products)
	{
		boolean result = false;
		
		// With no billing service the answer is false and nothing is queried.
		if (mInAppService == null) {
            Log.e("LOGINBOX", "mInAppService is null and hence subscriptions are not working");
        	
        	result = false;
        } else {
			int response = -1;
	        Bundle ownedItems = null;
			try {
				// API version 3 and type "subs" query subscriptions. With a null continuation
				// token, the first page of owned items is read.
				ownedItems = mInAppService.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null);
			} catch (RemoteException e) {
				e.printStackTrace();
				
                Log.e("LOGINBOX", "RemoteException message: " + 
                                                ((e.getMessage() == null) ? "NULL message" : e.getMessage()));
			}
	        // ownedItems stays null after a RemoteException, which leads to false.
	        if (ownedItems != null) {
	            response = ownedItems.getInt(RESPONSE_CODE);
		        // Only response code 0 counts as success; any other code returns false.
		        if (response == BILLING_RESPONSE_RESULT_OK) {
		            ArrayList<String> ownedSkus =
		                ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
		             ArrayList<String>  purchaseDataList =
		                ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
		             ArrayList<String>  signatureList =
		                ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

		             if (purchaseDataList == null || ownedSkus == null) {
		            	 
		            	 makeToast(context, "isProPurchased bundle response is null");
		            	 return false;
		             }
		             
		             // The three lists are parallel by index. Each owned SKU is compared
		             // case-insensitively with every requested product, and the first match
		             // returns true. For example, the products loginbox_pro and
		             // loginbox_pro_yearly with an owned LOGINBOX_PRO_YEARLY give true.
		             for (int i = 0; i < purchaseDataList.size(); ++i) {
		                String purchaseData = purchaseDataList.get(i);
		                String signature = signatureList.get(i);
		                String sku = ownedSkus.get(i);
		                
		                //Check if the current SKU is in the products list
		                for (int j=0;j<products.length;j++)
		                {
		                	String product = products[j];
		                	
		                	if (sku != null && sku.equalsIgnoreCase(product))
		                	{
		                		return true;
		                	}
		                }
		             }
		        }
	        }
        }
		
		// Still false here; a purchase is reported only by the early return inside the loop.
		return result;
	}
	
	public static void makeToast(Context context, String text)
	{
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		// Placed at the top left, 10 pixels in from each edge.
		toast.setGravity(Gravity.TOP | Gravity.LEFT, 10, 10);
		toast.show();
	}

	public static boolean isSmallQuotaProduct() {
		return false;
	}
	
	public static int getNumTapletsOfSmallQuotaSize() {
		
		// Written as literals that match NUM_OF_FREE_TAPLETS and NUM_OF_SMALL_QUOTA, so changing
		// those constants does not change this count of 8.
		return 4 + 4; //free + 4 more
	}
	
	public static int getNumTapletsOfFree() {
		
		return 4;
	}

	/**
	 * Tracks a purchase event; no product is purchased and false is returned.
	 */
	public static boolean purchaseItem(Context context) {
		
		boolean result = false;
		
		String purchaseFromStore = null;
		
		String productName = null;
		
		// Both names are null, so the category reads "Purchase from null" and the label is null.
		Tracker.trackEventWithCategory(context, "Purchase from " + purchaseFromStore, "Purchased", productName, 0L);
		
		return result;
	}

	public static int getMinTapletsToShowGifts() {
		
		return MIN_TAPLETS_TO_SHOW_GIFT;
	}
	
	private boolean isFromGooglePlay(Context context, String pName)
	{
		PackageManager packageManager = context.getPackageManager();
		String installPM = packageManager.getInstallerPackageName(pName);
		
		return (installPM != null && installPM.equals("com.google.android.feedback"));
	}
}
