/*
 * Sends Google Analytics screen views, events and exceptions, and sets custom dimensions that
 * describe the user, through static methods over one lazily created tracker. setInstance creates
 * the tracker, puts it in dry-run mode in debug builds and at once reports an app-entry view. It
 * also opens a Tag Manager container, which is stored in ContainerHolderSingleton for the key
 * lookups at the end. trackView and trackEventWithCategory call checkAndSetInstance first, so the
 * tracker exists before any send. An entry counter and a comma-separated timestamp list in the
 * default SharedPreferences feed the dimension buckets, while dimension setters, activity hooks,
 * fragment views and exceptions go through the EasyTracker instance rather than the stored field.
 */
package com.rentetra.android.loginbox.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.google.tagmanager.TagManager;
import com.rentetra.android.loginbox.data.LocalStore;

import java.util.ArrayList;
import java.util.Arrays;

public class Tracker {
	
	/**
	 * Tag Manager handle kept from setInstance(Context); it is used only to open the container.
	 */
	private static TagManager		mTagManagerOld			= null;
	
    private static final String CONTAINER_ID = "GTM-XXXXXX";
    
	/**
	 * Stays null until setInstance runs; checkAndSetInstance creates it on first use.
	 */
	private static com.google.analytics.tracking.android.Tracker mTracker = null;
	
	/**
	 * Custom dimension slot numbers passed to Fields.customDimension; each bucketed value below is
	 * written into one of these slots.
	 */
	private static final int DAYS_SINCE_INTALL_CUSTOM_INDEX = 1;
	private static final int IS_NEW_USER = 2;
	private static final int NUMBER_OF_DEVICES = 3;
	private static final int VISIT_COUNT_CUSTOM_INDEX = 4;
	private static final int USAGE_DURING_LAST_30_DAYS = 5;
	private static final int NUM_OF_SITES_CUSTOM_INDEX = 6;	
	private static final int USER_SOURCE = 7;
	
	public static void setInstance(Context context) {
		
		// Creating the tracker first means its app-entry view is sent before the container is
		// requested.
		setInstance(context, "UA-00000000-0");
		
		mTagManagerOld = TagManager.getInstance(context);
		
		// Opens the container asynchronously with a 2000 ms timeout; until the notifier runs,
		// stringForKey and intForKey find no container and return their fallbacks.
		ContainerOpener.openContainer(mTagManagerOld,
		        CONTAINER_ID, 
		        ContainerOpener.OpenType.PREFER_NON_DEFAULT,
		        2000L,
		        new ContainerOpener.Notifier() {
		          @Override
		          public void containerAvailable(final Container container) {
		        	  ContainerHolderSingleton.setContainer(container);
		          }
		        });
	}
	
	public static void setInstance(Context context, String gaPropertyId) {
		// Guarded so repeated calls keep the first tracker and send the app-entry view once. The
		// field is assigned before trackViewAppEntry runs, which matters because that method ends
		// in trackView, whose checkAndSetInstance would otherwise call setInstance again.
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(context).getTracker(gaPropertyId);
			GoogleAnalytics.getInstance(context).setDryRun(Util.isDebug());												// do not send real tracks
			trackViewAppEntry(context, LocalStore.getInstance(context).getTapletCount());
		}
	}
	
	
	private Tracker() {	}
	
	public static void startTrackActivity(Activity ctx){
		
		EasyTracker.getInstance(ctx).activityStart(ctx);
		
	}

	public static void stopTrackActivity(Activity ctx){
		
		EasyTracker.getInstance(ctx).activityStop(ctx);
		
	}
	
	public static void trackFragment(Fragment fragment){
		
		com.google.analytics.tracking.android.Tracker tracker = EasyTracker.getInstance(fragment.getActivity() );
		
		// Screen name is the fragment's tag when it has one, else its fully qualified class name.
		tracker.set(Fields.SCREEN_NAME, fragment.getTag() != null ? fragment.getTag() : fragment.getClass().getName());
		tracker.send(MapBuilder.createAppView().build());
		
	}
	
	public static void trackView(Context ctx, String name) {
		
		// On first use this creates the tracker, which itself sends an app-entry view before this
		// one.
		checkAndSetInstance(ctx);
		
		mTracker.set(Fields.SCREEN_NAME, name);
		mTracker.send(MapBuilder.createAppView().build());
		
	}
	
	/**
	 * Goes through setInstance(Context), so a first call here also opens the Tag Manager
	 * container.
	 */
	public static void checkAndSetInstance(Context ctx){
		
		if(mTracker==null)
			setInstance(ctx);
		
	}
	
	public static void trackEventWithCategory(Context ctx, String category, String action, String label, long value ) {
		checkAndSetInstance(ctx);
		
		mTracker.send(MapBuilder.createEvent(category, action , label, value).build());
		
	}
	
	
	/**
	 * Sets the user dimensions on EasyTracker, then sends an "App entry" view; install age, visit
	 * count and site count are always set, last-30-day usage only for installs older than 30 days.
	 */
	public static void trackViewAppEntry(Context ctx, int numOfSites){
		
		// The increment runs on a pool thread, so the counter is read before it and this entry
		// added here; a first launch counts 1.
		int appEntryCounter = getEntryCounter(ctx) + 1;
		incrementEntryCounter(ctx);
		setNumberOfDevices(ctx);
		
		EasyTracker tracker = EasyTracker.getInstance(ctx);
		//is new user
		if (appEntryCounter <= 1)
			tracker.set(Fields.customDimension(IS_NEW_USER), "true");
		else tracker.set(Fields.customDimension(IS_NEW_USER), "false");
		
		//days since installation
		String daysFromInstall = "";
		int daysFromInstallNum = Util.getDaysFromInstall(ctx);
		// 0 or 1 days fall in "1 day", 45 gives "31-90 days", and anything above 360 gives "360+
		// days".
		if (daysFromInstallNum < 2)
			daysFromInstall = "1 day";
		else if (daysFromInstallNum <= 7)
			daysFromInstall = "2-7 days";
		else if (daysFromInstallNum <= 30)
			daysFromInstall = "8-30 days";
		else if (daysFromInstallNum <= 90)
			daysFromInstall = "31-90 days";
		else if (daysFromInstallNum <= 360)
			daysFromInstall = "91-360 days";
		else
			daysFromInstall = "360+ days";
		
		tracker.set(Fields.customDimension(DAYS_SINCE_INTALL_CUSTOM_INDEX), daysFromInstall);
		
		//usage during last 30 days
		if (daysFromInstallNum > 30) {
			// Counts stored timestamps from the last 30 days: 0 gives "0 entries", 12 gives "11-15
			// entries", and 401 gives "over 400 entries".
			int numberOfLoginsLast30Days = getNumberOfLoginDuringLast30Days(ctx);
			String usageDuringLast30Days = "";
			if (numberOfLoginsLast30Days == 0)
				usageDuringLast30Days = "0 entries";
			else if (numberOfLoginsLast30Days <= 5)
				usageDuringLast30Days = "1-5 entries";
			else if (numberOfLoginsLast30Days <= 10)
				usageDuringLast30Days = "6-10 entries";
			else if (numberOfLoginsLast30Days <= 15)
				usageDuringLast30Days = "11-15 entries";
			else if (numberOfLoginsLast30Days <= 20)
				usageDuringLast30Days = "16-20 entries";
			else if (numberOfLoginsLast30Days <= 25)
				usageDuringLast30Days = "21-25 entries";
			else if (numberOfLoginsLast30Days <= 30)
				usageDuringLast30Days = "26-30 entries";
			else if (numberOfLoginsLast30Days <= 40)
				usageDuringLast30Days = "31-40 entries";
			else if (numberOfLoginsLast30Days <= 50)
				usageDuringLast30Days = "41-50 entries";
			else if (numberOfLoginsLast30Days <= 60)
				usageDuringLast30Days = "51-60 entries";
			else if (numberOfLoginsLast30Days <= 70)
				usageDuringLast30Days = "61-70 entries";
			else if (numberOfLoginsLast30Days <= 80)
				usageDuringLast30Days = "71-80 entries";
			else if (numberOfLoginsLast30Days <= 90)
				usageDuringLast30Days = "81-90 entries";
			else if (numberOfLoginsLast30Days <= 100)
				usageDuringLast30Days = "91-100 entries";
			else if (numberOfLoginsLast30Days <= 200)
				usageDuringLast30Days = "101-200 entries";
			else if (numberOfLoginsLast30Days <= 300)
				usageDuringLast30Days = "201-300 entries";
			else if (numberOfLoginsLast30Days <= 400)
				usageDuringLast30Days = "301-400 entries";
			else
				usageDuringLast30Days = "over 400 entries";
				
			tracker.set(Fields.customDimension(USAGE_DURING_LAST_30_DAYS), usageDuringLast30Days);
			}
			
		//visit count
		String visitsCount = "";
		// The counter includes this entry, so a first launch (1) gives "1-2 visits", 3 through 10
		// give "2-10 visits", and 2001 gives "2000+ visits".
		if (appEntryCounter <= 2) 
			visitsCount = "1-2 visits";
		else if (appEntryCounter <= 10)
			visitsCount = "2-10 visits";
		else if (appEntryCounter <= 50)
			visitsCount = "10-50 visits";
		else if (appEntryCounter <= 100)
			visitsCount = "50-100 visits";
		else if (appEntryCounter <= 250)
			visitsCount = "100-250 visits";
		else if (appEntryCounter <= 500)
			visitsCount = "250-500 visits";
		else if (appEntryCounter <= 2000)
			visitsCount = "500-2000 visits";
		else
			visitsCount = "2000+ visits";
		
		tracker.set(Fields.customDimension(VISIT_COUNT_CUSTOM_INDEX), visitsCount);
		
		//number of sites
		String numberOfSites = "";
		// Below 15 the exact count is reported, with the singular only for 1: 1 gives "1 site", 7
		// gives "7 sites", and 17 gives "15-20 sites".
		if (numOfSites < 15)
			numberOfSites = String.format("%d %s", numOfSites, numOfSites == 1 ? "site" : "sites");
		else if (numOfSites <= 20)
			numberOfSites = "15-20 sites";
		else if (numOfSites <= 30)
			numberOfSites = "21-30 sites";
		else if (numOfSites <= 50)
			numberOfSites = "31-50 sites";
		else if (numOfSites <= 100)
			numberOfSites = "51-100 sites";
		else if (numOfSites <= 200)
			numberOfSites = "101-200 sites";
		else if (numOfSites <= 300)
			numberOfSites = "201-300 sites";
		else if (numOfSites <= 400)
			numberOfSites = "301-400 sites";
		else
			numberOfSites = "400+ sites";
		tracker.set(Fields.customDimension(NUM_OF_SITES_CUSTOM_INDEX), numberOfSites);
		
		
		// trackView sends through the stored field, already assigned by setInstance, so this does
		// not re-enter setInstance.
		trackView(ctx, "App entry");
	}
	
	public static void trackViewAppExit(Context ctx, long usageSeconds, int clickedSite) {
		// The label is the clicked site number as text, for example 3 becomes "3"; the event value
		// is always 0.
		trackEventWithCategory(ctx, "General", "App Exit", Integer.toString(clickedSite), 0);
		trackView(ctx, "App exit");
	}
	
	/**
	 * Used for tracking exceptions. Assumes that this method is called from the context of the exception occurence.
	 * @param fatal ignored; the exception is always reported as non-fatal
	 * @param e the exception to track
	 * @param ctx a context
	 */

	public static void trackException(boolean fatal, Exception e, Context ctx) {
		EasyTracker tracker = EasyTracker.getInstance(ctx);
		// The parser builds the description from the current thread's name and the exception, and
		// the hit is sent with fatal set to false.
		tracker.send(MapBuilder.createException(new StandardExceptionParser(ctx, null)
				.getDescription(Thread.currentThread().getName(), e), false).build());

	}
	
	//SharedPreferences keys
	private static final String ENTRY_COUNTER =						"entryCounter";
	/**
	 * Comma-separated Unix times in seconds, appended by trackTapletEntry and counted by
	 * getNumberOfLoginDuringLast30Days.
	 */
	private static final String LAST_THIRTY_DAYS_FAILURES = 		"lastThirtyDaysFailures";

	private static int getNumberOfLoginDuringLast30Days(Context ctx){
		//retrieve the failure list
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		String loginFailuresListStr = prefs.getString(LAST_THIRTY_DAYS_FAILURES, "");
		// An empty stored value splits into one empty element, which the loop below removes, so an
		// empty list counts 0.
		String[] loginFailuresList = loginFailuresListStr.split(",");

		if (loginFailuresList == null || loginFailuresList.length == 0)
			return 0;
		
		
		// convert from milliseconds to seconds
		long currentDate = System.currentTimeMillis() / 1000;
		
		// 30 days is 2,592,000 seconds.
		long thirtyDaysBack = currentDate - (60 * 60 * 24 * 30);
		
		// Elements are removed from this copy while the loop walks the original array, so
		// iteration is unaffected. remove drops the first equal string, and every duplicate is
		// visited in turn, so all old copies go.
		ArrayList<String> loginFailiuresList = new ArrayList<String>(Arrays.asList(loginFailuresList));
			// Removing elements older than 30 days back
		for (String failureTime : loginFailuresList) {
			// Each non-empty entry must parse as a long; anything else throws
			// NumberFormatException out of this method.
			if (failureTime == null || failureTime.length() == 0 || Long.parseLong(failureTime) < thirtyDaysBack)
				loginFailiuresList.remove(failureTime);
		}
		
		return loginFailiuresList.size();
	}
	
	/**
	 * Appends the current time in seconds. Because getString defaults to empty, the first append
	 * stores a leading comma before the time, and the counter discards that empty first element.
	 */
	public void trackTapletEntry(Context context) {		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String failureEntries = prefs.getString(LAST_THIRTY_DAYS_FAILURES, "");
        
        if (failureEntries == null)
        	failureEntries = "";
        else
        	failureEntries += "," + System.currentTimeMillis() / 1000;
        editor.putString(LAST_THIRTY_DAYS_FAILURES, failureEntries);
        // commit writes synchronously on the calling thread.
        editor.commit();

	}
	
	
	public static void incrementEntryCounter(final Context ctx) {
		// Read, increment and write happen on a pool thread, so getEntryCounter called right after
		// this may still return the old value.
		Util.executeRunnableOnPool(new Runnable() {
			
			@Override
			public void run() {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
				SharedPreferences.Editor editor = prefs.edit();
				Integer visitsCount = prefs.getInt(ENTRY_COUNTER, 0);
				editor.putInt(ENTRY_COUNTER, ++visitsCount);
				editor.commit();
			}
		});
	}
	
	public static int getEntryCounter(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Returns 0 until the first increment has been written.
		return prefs.getInt(ENTRY_COUNTER, 0);
	}
	
		
	public static void setNumberOfDevices(Context ctx){
		int amountOfDevices = Util.getNumberOfDevices();
		
		EasyTracker tracker = EasyTracker.getInstance(ctx);
		// The device count is sent as its decimal string, for example 2 becomes "2".
		tracker.set(Fields.customDimension(NUMBER_OF_DEVICES), Integer.toString(amountOfDevices));
		}
	
	
	public static void setUserSourceDimention(Context ctx, String userPartnercode ){
		EasyTracker tracker = EasyTracker.getInstance(ctx);
		// The partner code is stored as given and applies to later hits sent through this tracker.
		tracker.set(Fields.customDimension(USER_SOURCE), userPartnercode);
	}
		
	public static String getAdvertiserID(Context ctx){
		try {									
	        Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
	        
	    } catch(ClassNotFoundException e) {
	    } catch (Exception e) {
	    }
		
		return null;
	}
	
	public static String stringForKey(Context ctx, String key)
	{
	    // Returns null until the notifier registered in setInstance has stored a container.
	    if (ContainerHolderSingleton.getContainer() == null) {
	        return null;
	    }
	    String returnStr = ContainerHolderSingleton.getContainer().getString(key);
	    Log.d("LOGINBOX TagManager", "String for key " + key + " is " +returnStr);
	    return returnStr;
	}
	
	public static long intForKey(Context ctx, String key)
	{
	    // -1 means no container yet, so a stored value of -1 cannot be told apart from that case.
	    if (ContainerHolderSingleton.getContainer() == null) {
	        return -1;
	    }
	    long returnInt = ContainerHolderSingleton.getContainer().getLong(key);
	    Log.d("LOGINBOX TagManager", "String for key " + key + " is " +returnInt);
	    return returnInt;
	}

}
