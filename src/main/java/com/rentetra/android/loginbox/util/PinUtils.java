/*
 * Derives a code string from the user ID through Security and keeps a lazily built Security keyed
 * with that code. It also keeps a count of failures in the default shared preferences:
 * getNumberOfFailures reads it, incrementNumberOfFailures adds one and initNumberOfFailures sets
 * it back to zero.
 */
package com.rentetra.android.loginbox.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PinUtils
{

	private final static String NUM_OF_FAILURE_KEY = "numberOfFailures";

	/**
	 * Filled on first use by getSecurity and shared by all later calls in the process.
	 */
	private static Security security = null;

	/**
	 * Returns the base encrypted with itself as the key
	 * 
	 * @return AES encrypted code
	 */
	public static String getAESCode(Context context)
	{

		String base = getBase(context);
		return getAESCodeFor(context, base);
	}

	public static String getBase(Context context)
	{

		return Util.getUserID(context);
	}

	public static String getAESCodeFor(Context context, String base)
	{

		// The same string serves as both the key and the text to encrypt.
		Security sec = new Security(base);

		return sec.encrypt(base);
	}

	private static Security getSecurity(Context context)
	{
		{
			// Once built it is never rebuilt, so a later change in the user ID has no effect on it
			// within the process.
			if (security == null)
			{
				security = new Security(getAESCode(context));
			}
			return security;
		}
	}

	public static int getNumberOfFailures(Context context)
	{
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when no count has been stored yet.
		int numOfFailures = appPreferences.getInt(NUM_OF_FAILURE_KEY, 0);
		return numOfFailures;
	}

	public static void incrementNumberOfFailures(Context context)
	{
		// A stored count of 2 is read, becomes 3 and is committed; commit writes synchronously.
		int numOfFailures = getNumberOfFailures(context);
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = appPreferences.edit();
		numOfFailures++;
		editor.putInt(NUM_OF_FAILURE_KEY, numOfFailures);
		editor.commit();
	}

	public static void initNumberOfFailures(Context context)
	{

		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = appPreferences.edit();
		editor.putInt(NUM_OF_FAILURE_KEY, 0);
		editor.commit();
	}
}
