/*
 * Gives per-install A/B choices and feature switches. isA loads a set of 30 numbers from
 * PreferencesManager, or draws and saves one on first use, then reads the entry at a slot index;
 * the IS_A_ constants serve as those indices. The other checks use the default locale, a string
 * resource or a fixed false.
 */
package com.rentetra.android.loginbox.util;

import android.content.Context;

import com.rentetra.android.loginbox.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ABTesting {
	
	public static int IS_A_NOTIFICATIONS_1 = 0;
	public static int IS_A_NOTIFICATIONS_2 = 1;
	public static int IS_A_NEW_RECORDING_TIP = 2;
	public static int IS_A_RATE_ALERT = 3;
	
	public static  int IS_A_RECORDING_TIP  = 4;

	public static int IS_A_TUTORIAL_FIRST_PAGE = 6;

	public static int IS_A_DISCOUNT_TITLE = 7;

	/**
	 * Filled on the first isA call and kept for the life of the process, so later calls skip
	 * PreferencesManager.
	 */
	private static Set<String> randomNumbersSet;


	/**
	 * Returns TRUE at 50% of the cases.
	 */
	public static boolean isA(Context context, int position) {

		if (randomNumbersSet == null) {
			randomNumbersSet = PreferencesManager.getRandomSet(context);

			if (randomNumbersSet == null || randomNumbersSet.size() == 0) {
				//Create random set only if it wasnt defined already

				randomNumbersSet = new HashSet<String>();

				for (int i=0;i<30;i++) {
					// i * 10 keeps the 30 values apart in the set; each holds its own 1 to 10.
					int random = i * 10 + (int)(Math.random() * 10 + 1);
					randomNumbersSet.add(Integer.toString(random));
				}

				PreferencesManager.setRandomSet(context, randomNumbersSet);
			}
		}

		// position must be 0 to 29, or get throws IndexOutOfBoundsException. The slot follows the
		// set's iteration order.
		String random = new ArrayList<String>(randomNumbersSet).get(position);
		
		// Each value is some i * 10 + k with k from 1 to 10, so (value - 1) % 10 is k - 1. For
		// example, 43 gives 2, which is true, and 47 gives 6, which is false.
		return ((Integer.parseInt(random) - 1) % 10 < 5);
	}
	

	public static boolean isEnglishUser(Context context) {
		
		String userLanguage = Locale.getDefault().getDisplayLanguage();
    	return userLanguage != null && userLanguage.toLowerCase().startsWith("en");
	}
	
	public static boolean isNewRecordingTipEnabled(Context context) {
		return context.getString(R.string.newRecordingTipEnabled).equalsIgnoreCase("true");
	}
	
	public static boolean shouldShowLoginPopup(Context context) {
		return isEnglishUser(context);
	}


	public static boolean isGiftTapletOnPurchaseScreen() {
		return false;
	}

	public static boolean isGiftTapletOnMainList() {
		
		return isGiftTapletOnPurchaseScreen();
	}
}
