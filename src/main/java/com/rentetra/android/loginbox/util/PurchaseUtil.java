/*
 * Handles subscription prices, purchase launches and the site quota for the app's pro subscription
 * through the Play Store billing service (IInAppBillingService, API version 3). When
 * AppStoreUtil.amazonStoreListener is set, purchases go to the Amazon listener and price lookups
 * return a fixed label instead. A purchase starts a buy intent with request code PRO_INTENT, so
 * its result comes back to the calling Activity's onActivityResult. Gift state lives in the
 * default SharedPreferences and adds at most one site to the quota from getNumOfAvailibleSites.
 */
package com.rentetra.android.loginbox.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

public class PurchaseUtil {

	private static final int SMALL_QUOTA_SIZE = 3;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String DETAILS_LIST = "DETAILS_LIST";
	private static final String PLAY_STORE = "Play Store";
	private static final String SUBS = "subs";
	/**
	 * This is the request code passed to startIntentSenderForResult. The launching Activity
	 * receives it in onActivityResult and uses it to recognise the purchase result.
	 */
	private static final int PRO_INTENT = 10001;
	private static final int NUM_OF_FREE_SITE = 3;
	private static String USER_GIFTS_TAPLET_PREF = "mygoUserHasGiftTaplet";
	private static String USER_DELETE_GIFT_TAPLET_PREF = "mygoUserDeletedGiftTaplet";
	/**
	 * The value stored here is in seconds, not milliseconds, as initTapletPreferencesForDebug
	 * shows by dividing currentTimeMillis by 1000.
	 */
	private static String TIME_OF_FIRST_PURCHASE_SCREEN_PREF = "mygoTimeOfFirstPurchaseScreenView";
	public static final String LOGINBOX_PRO_MONTHLY = "loginbox_pro_monthly";
    public static final String LOGINBOX_PRO_YEARLY = "loginbox_pro_yearly";
    public static final String LOGINBOX_PRO = "loginbox_pro";
	
	public static int getNumOfAvailibleSites(final Activity context,
			final IInAppBillingService mInAppService) {
		// Premium users get 10000 sites. Otherwise a small-quota product gets 6 and everyone else
		// gets NUM_OF_FREE_SITE, which is 3.
		int availible_site_limit = Util.isPremium(context, mInAppService) ? 10000
				: (AppStoreUtil.isSmallQuotaProduct() ? 6 : NUM_OF_FREE_SITE);
		return availible_site_limit;
	}

	public static void userRecievedGift(final Context context, final String giftType) {
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = appPreferences.edit();
        // Any non-null gift string counts as exactly one extra site in
        // getNumOfAvailibleSitesWithGifts, whatever its type.
        editor.putString(USER_GIFTS_TAPLET_PREF, giftType);
        editor.commit();
        return;
	}

	// if USER_GIFTS_TAPLET_PREF is null- user does not have a gift
	public static void initTapletPreferencesForDebug(final Context context) {
		// This clears the gift and the deleted-gift flag, and backdates the first purchase screen
		// by 25 hours (90000 seconds). For example, a current time of 1000000000 s stores
		// 999910000.
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = appPreferences.edit(); 
		editor.remove(USER_GIFTS_TAPLET_PREF);
		editor.putBoolean(USER_DELETE_GIFT_TAPLET_PREF, false);
		editor.putLong(TIME_OF_FIRST_PURCHASE_SCREEN_PREF, System.currentTimeMillis()/1000 - 25*60*60);
		editor.commit();
        return;
	}
	
	public static long getTimeOfFirstPurchaseScreen(final Context context) {
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		long time = appPreferences.getLong(TIME_OF_FIRST_PURCHASE_SCREEN_PREF, 0);
		return 0;
	}

	//if USER_GIFTS_TAPLET_PREF returns as null- user does not have a gift
	public static Object getUserGiftsTapletPref(final Context context) {
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return appPreferences.getString(USER_GIFTS_TAPLET_PREF, null);
	}
	
	public static boolean getUserDeleteGiftTapletPref(final Context context) {
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return appPreferences.getBoolean(USER_DELETE_GIFT_TAPLET_PREF,false);
	}
	
	public static int getNumOfAvailibleSitesWithGifts(final Context context,
			final IInAppBillingService mInAppService) {
		int numOfGifts = 0;
		// A stored gift adds one site. For example, a free user without small quota gets 3 + 1 =
		// 4.
		if (getUserGiftsTapletPref(context) != null)
		{
			numOfGifts = 1;
		}
		
		// context must really be an Activity; the cast throws ClassCastException otherwise.
		return getNumOfAvailibleSites((Activity) context, mInAppService) + numOfGifts;
	}

	public static String getProPrice(Context context,
			IInAppBillingService mInAppService) {
		return getPrice(context, mInAppService, LOGINBOX_PRO_YEARLY);
	}
	
	public static String getMonthlyPrice(Context context,
			IInAppBillingService mInAppService) {
		return getPrice(context, mInAppService, LOGINBOX_PRO_MONTHLY);
	}

	/**
	 * Attempts to get the Play Store price of the given subscription
	 * 
	 * @param productID
	 */
	private static String getPrice(Context context,
			IInAppBillingService mInAppService, final String productID) {
		// Play pricing is tried only when the billing service is bound and no Amazon listener is
		// active. Every other path ends with the "Play Store" text instead of a price.
		if (mInAppService != null && AppStoreUtil.amazonStoreListener == null) {
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add(productID);
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

			try {
				// This queries subscription ("subs") details for one SKU through billing API
				// version 3. The SKU list goes in the ITEM_ID_LIST bundle entry.
				Bundle skuDetails = mInAppService.getSkuDetails(3,
						context.getPackageName(), SUBS, querySkus);
				int responce = skuDetails.getInt(RESPONSE_CODE);
				// 0 is a successful responce
				if (responce == 0) {

					ArrayList<String> responseList = skuDetails
							.getStringArrayList(DETAILS_LIST);
					if (responseList == null) {
						return PLAY_STORE;
					}
					// Each entry is a JSON string. Its "price" field, an already formatted string,
					// is returned when the "productId" field matches. If no entry matches, the
					// loop ends and the fixed label is returned.
					for (String thisResponse : responseList) {
						JSONObject object;
						object = new JSONObject(thisResponse);
						String sku = object.getString("productId");
						String price = object.getString("price");

						if (sku.equals(productID)) {
							return price;
						}
					}// end of for

				}// end of if response responce == 0
			} catch (Exception e) {
				// Any failure, whether a remote call or JSON parsing, is reported to Tracker and
				// then falls through to the "Play Store" return.
				Tracker.trackEventWithCategory(
						context,
						"Purchase",
						"getPrice",
						String.format("get paid app price sites FAILED due to remote exception"+e.getMessage()), 0);
			}
		}
		return PLAY_STORE;

	}

	/**
	 * Attempts to purchase pro user
	 * 
	 * @param colorName
	 */
	public static void proPurchase(final Activity context,
			final IInAppBillingService mInAppService, String colorName) {
		// An active Amazon listener takes precedence, and colorName is not used on that path.
		if (AppStoreUtil.amazonStoreListener != null)
		{
			AppStoreUtil.amazonStoreListener.intitiatePurchase(AmazonPurchasingListener.AMAZON_YEARLY);
		}
		else
		{
			purchase(context, mInAppService, colorName, LOGINBOX_PRO_YEARLY);
		}
		
	}
	
	/**
	 * Attempts to purchase pro user
	 * 
	 * @param colorName
	 */
	public static void purchaseMonthly(Activity context,
			IInAppBillingService mInAppService, String colorName) {
		// Same routing as proPurchase, but for the monthly product on both stores.
		if (AppStoreUtil.amazonStoreListener != null)
		{
			AppStoreUtil.amazonStoreListener.intitiatePurchase(AmazonPurchasingListener.AMAZON_MONTHLY);
		}
		else
		{
			purchase(context, mInAppService, colorName, LOGINBOX_PRO_MONTHLY);
		}
		
	}

	/**
	 * Attempts to purchase pro user through Play Store billing
	 * 
	 * @param colorName
	 * @param subscription 
	 */
	public static void purchase(final Activity context,
			final IInAppBillingService mInAppService, final String colorName, final String subscription) {
		
		// numOfSites is used only in the Tracker event text.
		int numOfSites = 0;
		// With no bound billing service, this method does nothing and sends no event.
		if (mInAppService != null ) {
			String buttonTypeString;
			numOfSites = Util.getNumOfAvailibleSites(context, mInAppService);
			// %S upper-cases its argument, so "blue" becomes "click pro button: BLUE".
			buttonTypeString = String.format("click pro button: %S", colorName);
			Tracker.trackEventWithCategory(
					context,
					"Purchase "+subscription, 
					buttonTypeString,
					String.format("paid app with %d sites "+subscription, numOfSites), 0);

			try {
				// This asks for a buy intent for the subscription SKU, with item type "subs" and a
				// null developer payload.
				Bundle buyIntentBundle = mInAppService.getBuyIntent(3,
						context.getPackageName(), subscription, SUBS, null);

				PendingIntent pendingIntent = buyIntentBundle
						.getParcelable("BUY_INTENT");
				// The purchase flow's result is delivered to this Activity's onActivityResult
				// under PRO_INTENT.
				context.startIntentSenderForResult(pendingIntent.getIntentSender(),
						PRO_INTENT, new Intent(), Integer.valueOf(0),
						Integer.valueOf(0),
						Integer.valueOf(0));
			} catch (RemoteException e) {
				e.printStackTrace();
				Tracker.trackEventWithCategory(
						context,
						"Purchase",
						subscription,
	String.format("paid app with %d sites FAILED due to remote exception"+e.getMessage(), numOfSites), 1);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
				Tracker.trackEventWithCategory(
						context,
						"Purchase",
						subscription,
	String.format("paid app with %d sites FAILED due to send intent exception"+e.getMessage(), numOfSites), 1);
			}
			// This event is sent after the try block whether or not the launch succeeded, so a
			// failure is reported twice: once with the error, once here.
			Tracker.trackEventWithCategory(
					context,
					"Purchase",
					subscription,
					String.format("paid app with %d sites", numOfSites), 1);
		}
	}
}
