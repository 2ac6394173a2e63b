/*
 * Keeps the app's settings, one-time tip flags, a counter, a timestamp and a string set in the
 * default SharedPreferences of whatever Context is passed in. Each public method reads or writes
 * one key constant through a private typed helper. Each helper fetches the default preferences
 * again on every call, and writers save with commit, which writes synchronously. Readers return
 * false, 0, an empty string or null for a key that was never written, so "never set" and "reset"
 * read the same. The class holds no state of its own.
 */
package com.rentetra.android.loginbox.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.Set;

public class PreferencesManager {
	
	// keys:
	public  static String TAPLET_IS_SMALL_SIZE_KEY = "tapletSizeIsSMall";
	public  static String SHOW_FAVICON_KEY = "showFavicon";
	public  static String SELF_DESRUCT_KEY = "selfDestruct";
	public  static String DEBUGGING_MODE_KEY = "debuggingMode";
	public  static String TUTORIAL_SHOWN_KEY = "wasTutorialShown";
	public  static String SEARCH_HINT_SHOWN_KEY = "searchHintShown";
	public  static String GETTING_READY_TO_REC_LONG_SHOWN_KEY = "longGettingReadyToRecordShown";
	public  static String THUMBNAIL_TIP_KEY = "thumbnailTipShown";
	public  static String STOP_REC_TIP_KEY = "stopRecordTipShown";
	private static final String RANDOM_NUMBERS_ARRAY_KEY = "RandomNumbersArray";
	private static final String LOGIN_POPUP_KEY = "loginPopup";
	public static String SELECTED_SORTING_OPTION_KEY = "selectedSortingOption";
	public static String SHOW_RECORDING_HINT_COUNT_KEY = "showRecordingCount";
	public static String FIRST_RECORDING_DONE = "firstRecordingDone";
	/**
	 * The value stored under this key is a long of epoch milliseconds, written by setLastOopsDate.
	 */
	public static String LAST_OOPS_TIME_KEY = "lastOopsDate";
	private static final String HAS_CREATED_LINK_WITH_TRACK_URL_KEY = "hasCreatedCreatedLinkWithTrack_01";
	
	/**
	 * The private constructor means every member is used statically.
	 */
	private PreferencesManager(){};
	
	private static String valueForKey(Context context, String key){
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    // A missing key reads as an empty string, not null.
	    String value = appPreferences.getString(key, "");
	    return value;
	}
	
	private static void setValue(Context context, String key, String value){
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = appPreferences.edit();
	    editor.putString(key, value);
	    editor.commit();
	}
	
	private static Set<String> valueSetForKey(Context context, String key){
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null until the key has been written once, so getRandomSet returns null on a
		// fresh install.
		Set<String> value = appPreferences.getStringSet(key, null);
	    return value;
	}
	
	private static void setSetValue(Context context, String key, Set<String> value){
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = appPreferences.edit();
	    editor.putStringSet(key, value);
	    editor.commit();
	}
	
	private static void setBooleanValue(Context context, String key, boolean value){
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = appPreferences.edit();
	    editor.putBoolean(key, value);
	    editor.commit();
	}
	
	/**
	 * Unlike most helpers this one is package-private, so other classes in this package can write
	 * ints under their own keys.
	 */
	static void setIntValue(Context context, String key, int value){
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = appPreferences.edit();
	    editor.putInt(key, value);
	    editor.commit();
	}
	
	/**
	 * Short form of the three-argument overload below, with false as the default.
	 */
	private static boolean booleanValueForKey(Context context, String key){
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    boolean value = appPreferences.getBoolean(key, false);
	    return value;
	}
	
	private static boolean booleanValueForKey(Context context, String key, boolean defaultValue){
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    boolean value = appPreferences.getBoolean(key, defaultValue);
	    return value;
	}
	
	static int intValueForKey(Context context, String key){
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    // A missing key reads as 0, which gives incrementShowRecordingTipCount its starting point.
	    int value = appPreferences.getInt(key, 0);
	    return value;
	}
	
	private static void setLongValue(Context context, String key, long value){
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = appPreferences.edit();
	    editor.putLong(key, value);
	    editor.commit();
	}
	
	private static long longValueForKey(Context context, String key){
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    // 0 stands for "not set", and getLastOopsDate turns it into null.
	    long value = appPreferences.getLong(key, 0);
	    return value;
	}
	
	/**
	 * setMoreTaplets writes this same key, so calling it with true makes this method return true.
	 */
	public static boolean shouldShowSmallTaplets(Context context){
		return booleanValueForKey(context, TAPLET_IS_SMALL_SIZE_KEY);
	}
	
	public static void setMoreTaplets(Context context, boolean value){
		setBooleanValue(context, TAPLET_IS_SMALL_SIZE_KEY, value);
	}

	public static boolean shouldShowFavicon(Context context){
		return booleanValueForKey(context, SHOW_FAVICON_KEY);
	}
	
	public static void setShowFavicon(Context context, boolean value){
		setBooleanValue(context, SHOW_FAVICON_KEY, value);
	}

	public static boolean isDebuggingModeOn(Context context) {
		// Passing false explicitly matches the two-argument overload, so debugging mode is off
		// until it is turned on.
		return booleanValueForKey(context, DEBUGGING_MODE_KEY, false);
	}

	public static void setDebuggingMode(Context context, boolean value) {
		setBooleanValue(context, DEBUGGING_MODE_KEY, value);
	}
	
	public static void toggleDebuggingMode(Context context){
		// This is a read followed by a write. For example, a stored false (or no entry) is read,
		// negated and committed as true.
		setBooleanValue(context, DEBUGGING_MODE_KEY, !isDebuggingModeOn(context));
	}
	
	public static boolean setSelfDestruction(Context context) {
		return booleanValueForKey(context, SELF_DESRUCT_KEY);
	}
	
	public static boolean isSelfDesructionOn(Context context) {
		return booleanValueForKey(context, SELF_DESRUCT_KEY);
	}

	public static boolean setTutorialShown(Context context) {
		// The result is always true and does not reflect whether commit succeeded.
		setBooleanValue(context, TUTORIAL_SHOWN_KEY, true);
		return true;
	}
	
	public static boolean isTutorialTapletShown(Context context, boolean value) {
		return booleanValueForKey(context, TUTORIAL_SHOWN_KEY);
	}

	/**
	 * This tip, and each tip below, follows the same pattern: the was…Shown method reads its flag,
	 * …DidShow sets it to true, and reset… sets it to false so the tip can appear again.
	 */
	public static boolean wasSearchFirstTimeHintShown(Context context) {
		return booleanValueForKey(context, SEARCH_HINT_SHOWN_KEY);
	}

	/**
	 * Allows the search hint to be shown again; the flag argument is ignored.
	 */
	public static void resetShowSearchFirstTimeHint(Context context, boolean value) {
		setBooleanValue(context, SEARCH_HINT_SHOWN_KEY, false);
	}

	public static void searchFirstTimeHintDidShow(Context context) {
		setBooleanValue(context, SEARCH_HINT_SHOWN_KEY, true);
	}

	public static boolean wasGettingReadyToRecordLongShown(Context context) {
		return booleanValueForKey(context, GETTING_READY_TO_REC_LONG_SHOWN_KEY);
	}

	public static void gettingReadyToRecordLongDidShow(Context context) {
		setBooleanValue(context, GETTING_READY_TO_REC_LONG_SHOWN_KEY, true);
	}

	
	public static void resetGettingReadyToRecordLongShown(Context context) {
		setBooleanValue(context, GETTING_READY_TO_REC_LONG_SHOWN_KEY, false);
	}

	public static boolean wasThumbnailTipShown(Context context) {
		return booleanValueForKey(context, THUMBNAIL_TIP_KEY);
	}

	public static void thumbnailTipDidShow(Context context) {
		setBooleanValue(context, THUMBNAIL_TIP_KEY, true);
	}
	
	public static void resetThumbnailTip(Context context) {
		setBooleanValue(context, THUMBNAIL_TIP_KEY, false);
	}
	
	public static boolean wasStopRecordTipShown(Context context) {
		return booleanValueForKey(context, STOP_REC_TIP_KEY);
	}

	public static void stopRecordTipDidShow(Context context) {
		setBooleanValue(context, STOP_REC_TIP_KEY, true);
	}
	
	public static void resetStopRecordTip(Context context) {
		setBooleanValue(context, STOP_REC_TIP_KEY, false);
	}

	public static void incrementShowRecordingTipCount(Context context) {
		// A missing key counts as 0, so the first call stores 1. After resetShowRecordingTipCount,
		// the next call also stores 1.
		int count = intValueForKey(context, SHOW_RECORDING_HINT_COUNT_KEY);
		setIntValue(context, SHOW_RECORDING_HINT_COUNT_KEY, count+1);
	}
	
	public static int showRecordingTipCount(Context context) {
		return intValueForKey(context, SHOW_RECORDING_HINT_COUNT_KEY);
	}
	
	public static void resetShowRecordingTipCount(Context context) {
		setIntValue(context, SHOW_RECORDING_HINT_COUNT_KEY, 0);
	}
	
	public static Date getLastOopsDate(Context context) {
		long time = longValueForKey(context, LAST_OOPS_TIME_KEY);
		// A stored 0, or no entry at all, becomes null. Any other value, such as 1500000000000,
		// becomes a Date for that millisecond. A date exactly at the epoch would therefore also
		// read back as null.
		return time != 0 ? new Date(time) : null;
	}
	
	public static void setLastOopsDate(Context context, Date date) {
		// date must not be null, because getTime is called on it directly.
		setLongValue(context, LAST_OOPS_TIME_KEY, date.getTime());
	}

	public static boolean wasFirstRecordingDone(Context context) {
		return booleanValueForKey(context, FIRST_RECORDING_DONE);
	}

	public static void setFirstRecordingDone(Context context) {
		setBooleanValue(context, FIRST_RECORDING_DONE, true);
	}
	
	public static void setHasCreatedLinkWithTrackInThePast(Context context) {
		setBooleanValue(context, HAS_CREATED_LINK_WITH_TRACK_URL_KEY, true);
	}

	public static boolean hasCreatedLinkWithTrackInThePast(Context context) {
		return booleanValueForKey(context, HAS_CREATED_LINK_WITH_TRACK_URL_KEY);
	}

	public static void setRandomSet(Context context, Set<String> randomSet) {
		setSetValue(context, RANDOM_NUMBERS_ARRAY_KEY, randomSet);
	}
	
	public static Set<String> getRandomSet(Context context){
		// The result may be null if setRandomSet has never been called.
		return valueSetForKey(context, RANDOM_NUMBERS_ARRAY_KEY);
	}
	
	public static void setLoginPopuShown(Context c){
		// Nothing in this class writes false to this key, so once it is set, hasLoginPopuShown
		// keeps returning true.
		setBooleanValue(c, PreferencesManager.LOGIN_POPUP_KEY, true);
	}
	
	public static boolean hasLoginPopuShown(Context c) {
		return booleanValueForKey(c, PreferencesManager.LOGIN_POPUP_KEY);
	}
}
