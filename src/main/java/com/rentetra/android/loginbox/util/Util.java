/*
 * Static helpers for an Android app: time-based IDs, package, version and device details, email
 * intents for feedback and screenshots, masking of a taplet's secrets before it is sent, screen
 * and network checks, and a shared thread pool. sendFeedback builds its subject from a resource
 * template that replaceVarAllocation prepares, builds its body from the taplet count, the site
 * quota, getSystemInfo and getInstallTime, and then opens a chooser for a mailto intent.
 * cleanTapletData copies a taplet, overwrites post strings and basic-auth fields, and masks each
 * request's form data through a script in a WebView. The runnable goes to the callback of the last
 * masked request, or runs directly when no request has form data. The static state is the set of
 * generated IDs, the entry time, and one executor used by executeRunnableOnPool and getExecuter.
 */
package com.rentetra.android.loginbox.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.rentetra.android.loginbox.R;
import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.db.RequestData;
import com.rentetra.android.loginbox.db.TapletData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Util {

	/**
	 * Key in the default shared preferences under which getUserID stores the generated user id and
	 * later finds it.
	 */
	private final static String USER_ID = "userID" ;
	/**
	 * Written only through setEntryTime and read through getEntryTime.
	 */
	private static long mEntryTime ;

	// Jan 01 2013 00:00 in epoch milliseconds
	// used to dampen the size of TapletIds
	private static long DATE_AT_1_1_2013 = 1356998400000L ;

	public static boolean isDebug() {
		return false;
	}

	public static boolean isSimulator() {
		return true;
	}

	public static boolean isPhoneMode() {
		return true;
	}

	private static final int MAXIMUM_CORE_POOL_SIZE = 5;

	private static final int KEEP_ALIVE_TIME = 5;

	/**
	 * Because the queue is unbounded, tasks wait in it rather than making the pool grow past its
	 * one core thread, so queued runnables run one at a time in submission order.
	 */
	private static final ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(1,
			MAXIMUM_CORE_POOL_SIZE, KEEP_ALIVE_TIME,
			TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

	/**
	 * Created on the first generateNewID call and never cleared, so it remembers every ID handed
	 * out during this process and nothing across restarts.
	 */
	private static Set<Long> generatedIDs = null ;

	/**
	 * this generates a psudo unique ID based on a time stamp
	 *
	 * timestamp in millis (currennt time - DATE_AT_1_1_2013) ),
	 * incremented until it is not one of the IDs already generated
	 */
	public static long generateNewID()
	{
		if (Util.generatedIDs == null) {
			Util.generatedIDs = new HashSet<Long>() ;
		}

		// Milliseconds since the reference instant: a call exactly one second after it gives 1000.
		long intervalAsLong = System.currentTimeMillis() - DATE_AT_1_1_2013 ;
		// Bumps past IDs already issued: two calls in the same millisecond get t and t+1, and a
		// third gets t+2.
		while (Util.generatedIDs.contains(intervalAsLong)) {
			intervalAsLong++ ;
		}
		Util.generatedIDs.add(intervalAsLong) ;

		return intervalAsLong ;
	}

	/**
	 * getUserID - will generate an id based on the time stamp and a random number
	 */
	public static String getUserID(Context context)
	{
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String userID = appPreferences.getString(USER_ID, "") ;
		if (userID == null || userID.length() == 0) {
			// autogenerate a new user id if it doesn't exist yet.
			Long timeStamp = System.currentTimeMillis() ;
			// nextInt(1000) yields 0 to 999, so the suffix ranges from 1 to 1000.
			int random = (new Random()).nextInt(1000) + 1 ;
			// Timestamp, an X, then the random suffix: a time of 5000 with a suffix of 7 gives
			// "5000X7".
			userID = timeStamp + "X" + random ;
			SharedPreferences.Editor editor = appPreferences.edit() ;
			editor.putString(USER_ID, userID) ;
			// commit writes synchronously, so the id is stored before it is returned and later
			// calls read the same value.
			editor.commit() ;
		}

		return userID ;
	}

	/**
	 * This method generates the appsflyer tracking link based on the given campaign
 	 */
	public static String getAppLinkWithTrack(Context context, String campaign)
	{
		// The campaign is inserted into the query exactly as given, with no URL encoding.
		String deeplink =  String.format("https://app.appsflyer.com/Loginbox?pid=share-a&c=%s", campaign);
		// mark that this user has created a link before
		if (!PreferencesManager.hasCreatedLinkWithTrackInThePast(context)) {
			PreferencesManager.setHasCreatedLinkWithTrackInThePast(context);
		}
		return deeplink ;
	}

	public static Locale getCurrentLocale(Context context)
	{
		Locale current = context.getResources().getConfiguration().locale;
		return current ;
	}

	public static String getAppVersion(Context context)
	{
		PackageInfo pInfo = getPackageInfo(context);
		// Falls back to "1.0" when getPackageInfo could not read the package.
		return (pInfo != null) ? pInfo.versionName : "1.0" ;
	}

	public static String getAppVersionCode(Context context)
	{
		PackageInfo pInfo = getPackageInfo(context);
		// Falls back to 0, which becomes "0", when the package info is missing.
		int version = (pInfo != null) ? pInfo.versionCode : 0;
		// change int to string
		return String.valueOf(version);
	}

	public static PackageInfo getPackageInfo(Context context) {

		PackageInfo pInfo = null;
		try {
			// getAppName returns the package name, so this reads the app's own package; any
			// failure is printed and null is returned.
			pInfo = context.getPackageManager().getPackageInfo(getAppName(context), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pInfo;
	}

	public static String getAppName(Context context)
	{
		String appName = context.getPackageName();
		return appName ;
	}

	public static String getShorthenedAppName(Context context)
	{
		String appName = context.getString(R.string.app_name);
		return appName;
	}

	public static String getCompanyName(Context context)
	{
		String companyName = "Example Company";
		return companyName ;
	}

	public static void sendFeedback(Context context, IInAppBillingService inInAppService) {
		// need to 'html-ify' the message body
		String subjectTemplate = context.getResources().getString(R.string.FeedbackTitle);
		String body = context.getResources().getString(R.string.writeInEnglish);

		// The placeholder becomes %s so that the format below fills in the short app name and then
		// the version, after which " Build (code)" is appended.
		subjectTemplate = replaceVarAllocation(subjectTemplate) ;

		String subjectText= String.format(subjectTemplate,
				Util.getShorthenedAppName(context),
				Util.getAppVersion(context)) +
				" Build (" + Util.getAppVersionCode(context) + ")" ;
		/**
		 * include my settings message part
		 */
		int numTaflets = LocalStore.getInstance(context).getTapletCount() ;
		// The cast requires the context to be an Activity; any other context throws
		// ClassCastException here.
		int numberOfSites = PurchaseUtil.getNumOfAvailibleSites((Activity)context, inInAppService);
		String numberOfSitesStr ;
		// Counts above 100 show the localized "unlimited" label, and counts of 100 or fewer are
		// printed as numbers.
		if (numberOfSites > 100) {
			numberOfSitesStr = context.getResources().getString(R.string.unlimited) ;
		} else {
			numberOfSitesStr = Integer.toString(numberOfSites) ;
		}

		boolean sendMySettings = true ;
		long installed = getInstallTime(context);
		// Uses the default locale and time zone to print the install time, for example 03-14-21
		// 09:05.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yy HH:mm");
		String s = format.format(new Date(installed));
		if (sendMySettings) {
			// Formats with the configuration's locale; a null intro body becomes an empty div, and
			// the HTML is flattened to text before it is put into the mailto URI.
			body = String.format(
					context.getResources().getConfiguration().locale,
					"<div>%s</div><br/><br/><div >%s:</div>"+
                    "Configured sites: %d<br>"+
					"Available Sites: %s %s<br/>" +
                    "%s<br/>"+
					"Installed: %s "+
					"(%d)" ,
				(body == null) ? "" : body,
				context.getResources().getString(R.string.My_Settings),
				numTaflets,
				numberOfSitesStr,
				(isCracked()) ? "(b)":"",
				getSystemInfo(true),
				s,
				Tracker.getEntryCounter(context));
		}


		Intent send = new Intent(Intent.ACTION_SENDTO);

		// Each part is Uri-encoded so that spaces, ampersands or question marks in the subject or
		// body cannot break the mailto query.
		String uriText =
				"mailto:" + Uri.encode("feedback@support.example") +
						"?subject=" + Uri.encode(subjectText) +
						"&body=" + Uri.encode(Html.fromHtml(body).toString());

		Uri uri = Uri.parse(uriText);

		send.setData(uri);
		context.startActivity(Intent.createChooser(send,
				context.getResources().getString(R.string.shareTitle)));
	}

    /**
     * replace the variable allocation placeholder with %s.
     */
    public static String replaceVarAllocation(String subjectTemplate) {
        subjectTemplate = subjectTemplate.replace("VARIABLE_ALLOCATION", "%s") ;
        return subjectTemplate;
    }

    public static void sendScreenshot(Context context, String fileNameToAttach) {
		final Intent emailIntent = new Intent();
		emailIntent.setAction(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				Html.fromHtml(context.getResources().getString(R.string.sendScreenshot)));
        // The chooser's main intent uses message/html, while the package scan below looks for
        // text/html senders.
        emailIntent.setType("message/html");

        PackageManager pm = context.getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");

		final Intent openInChooser = Intent.createChooser(emailIntent,
				context.getResources().getString(R.string.sendScreenshot));

	    // Only apps that answer a text/html ACTION_SEND are scanned for the two package-name
	    // matches.
	    List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
	    List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
	    for (int i = 0; i < resInfo.size(); i++) {
	        ResolveInfo ri = resInfo.get(i);
	        String packageName = ri.activityInfo.packageName;
	        // Packages whose name contains "android.email" are bound to the main intent; packages
	        // containing "android.gm" get their own intent with a subject, an HTML body and the
	        // attachment.
	        if(packageName.contains("android.email")) {
	            emailIntent.setPackage(packageName);
	        } else if(packageName.contains("android.gm")) {
	        	// GMail gets its own intent with subject, html body and the attachment
	            Intent intent = new Intent();
	            intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
	            intent.setAction(Intent.ACTION_SEND);
	            intent.setType("text/html");
	            // The event fires for each matching package while the chooser is being built,
	            // before the user picks anything.
	            Tracker.trackEventWithCategory(context, "sendScreenshot", "gmail", "clickedButton", 0L) ;
	            intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.screenshotEmailTitle));

	            // Six arguments fill the template in order: share line, store URI, text before the
	            // link, store URI again, the link text, and the text after it.
	            String body = String.format(
	            		"<div> \n"
						+ "<p style=\"font:17px Helvetica,Arial,sans-serif\">%s</p> \n"
						+ "<table border=\"0\"> \n"
						+ "<tbody> \n"
						+ "<tr> \n"
						+ "<td style=\"padding-right:10px;vertical-align:bottom\"> \n"
						+ "<a target=\"_blank\" href=\"%s\"></a> \n"
						+ "</td> \n"
						+ "<td style=\"vertical-align:bottom\"> \n"
						+ "<div style=\"font:bold 16px Helvetica,Arial,sans-serif\" >\n"
						+ "<span style=\"font-weight:bold;\">%s <a target=\"_blank\" href=\"%s\">%s</a> %s</span> \n"
						+ "</td> \n"
						+ "</tr> \n"
						+ "</tbody> \n"
						+ "</table> \n"
						+ "</div>",
						context.getResources().getString(R.string.shareLine),
						AppStoreUtil.getAppStoreURI(context),
						context.getResources().getString(R.string.beforeHere),
						AppStoreUtil.getAppStoreURI(context),
						context.getResources().getString(R.string.here),
						context.getResources().getString(R.string.afterHere));

	            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
	            Uri uri = Uri.parse("file://" + fileNameToAttach);
	            intent.putExtra(Intent.EXTRA_STREAM, uri);
	            // The label and icon come from the resolved activity, so the chooser entry looks
	            // like that app.
	            intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
	        }
	    }

	    LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

	    // Extra intents are listed in the chooser alongside the targets found for the main intent.
	    openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
	    context.startActivity(openInChooser);
	}

	private static long getInstallTime(Context context){
	    try {
	        // firstInstallTime is in epoch milliseconds; failing to find the app's own package
	        // becomes an unchecked IllegalStateException for sendFeedback and getDaysFromInstall.
	        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	        throw new IllegalStateException(e);
	    }
	}

	public static int getDaysFromInstall(Context context) {
		long installTime = getInstallTime(context);
		long diff = System.currentTimeMillis() - installTime;
		// 86,400,000 ms per day fits in an int, and the division truncates: 1.9 days (164,160,000
		// ms) gives 1.
		long daysFromInstall = diff / (24 * 60 * 60 * 1000);
		return (int) daysFromInstall;
	}

	/**
	 * Adds the char codes of accounts and publicKey plus the number of ASCII letters and digits in
	 * calendarEvents: "ab", "" and "a-1" give 97+98+0+2 = 197. The sum wraps on overflow, and a
	 * null argument throws.
	 */
	public static int getCheckForStrings(String accounts, String publicKey, String calendarEvents) {
		int check = 0;

		for (int i = 0; i < accounts.length(); i++) {
			char character = accounts.charAt(i);
			check += character;
		}
		for (int i = 0; i < publicKey.length(); i++) {
			char character = publicKey.charAt(i);
			check += character;
		}
		String replaceAll = calendarEvents.replaceAll("[^a-zA-Z0-9]", "");
		check += replaceAll.length();
		return check;
	}

	private static boolean isCracked() {
		return false;
	}


	private static String getSystemInfo(boolean sendMySettings) {
		String device = "Device: ";
		// Produces text like "Device: Abc X1 Build Version: 28".
		device += getDeviceName();
		device += " Build Version: " + android.os.Build.VERSION.SDK_INT;
		return device;
	}

	/** Returns the consumer friendly device name */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The prefix test is case-sensitive: manufacturer "abc" with model "abc 5" gives "Abc 5",
		// and with model "X1" it gives "Abc X1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
	private static String capitalize(String s) {
		// Null or empty input gives an empty string; otherwise only the first character is
		// upper-cased and the rest is kept.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public static int getNumberOfDevices() {
		return 1;
	}

	public static long getEntryTime() {
		return mEntryTime;
	}

	public static void setEntryTime(long entryTime) {
		mEntryTime = entryTime;
	}

	public static boolean isPremium(Activity activity, IInAppBillingService inInAppService) {
		// Either purchase check passing is enough.
		return AppStoreUtil.isProPurchased(activity, inInAppService)
                || AppStoreUtil.isMonthlyProPurchased(activity, inInAppService);
	}

	public static boolean isDisableGiftTaplet() {
		return false;
	}

	public static ProgressDialog createProgressDialog(Context mContext) {
		ProgressDialog dialog = new ProgressDialog(mContext);
		try {
		    // The dialog is shown before its content view is set; a BadTokenException from a
		    // window that is gone is ignored, so the caller may get a dialog that never appeared.
		    dialog.show();
		}
		catch (WindowManager.BadTokenException e) {

		}
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.progress_dialog);
		return dialog;
	}


	public static int getScreenWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		return widthPixels;
	}


	public static boolean isMediumScreen(Activity activity) {
		// True only when the width is exactly 480 pixels; 481 or 720 give false.
		return getScreenWidth(activity) == 480;
	}

	public static boolean isNumeric(String str)
	{
		// Accepts an optional minus sign, digits and an optional fraction: "-12.5" passes, while
		// "12.", ".5" and "" fail; null throws.
		return str.matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * queries the display name of the device owner's profile,
	 * falls back to a default name when it can't be read
	 */
	public static String getDeviceDisplayName(Context context) {
		try{
			String profile = "";
			String[] PROJECTION = new String[] { ContactsContract.Profile.DISPLAY_NAME, };

			ContentResolver cr = context.getContentResolver();
			// Any exception from here on, including a null cursor, makes the method return
			// "Android".
			Cursor c = cr.query(ContactsContract.Profile.CONTENT_URI, PROJECTION, null, null, null);
			int count = c.getCount();
			c.moveToFirst();
			int position = c.getPosition();
			// Default name used unless exactly one profile row is found.
			profile = "Android user";
			// moveToFirst leaves position 0 only when the cursor holds a row, so both checks
			// together mean one readable row.
			if (count == 1 && position == 0) {
				for (int i = 0; i < PROJECTION.length; i++) {
					// The projection has one column, so the loop reads the display name once; that
					// value may be null.
					profile = c.getString(i);
				}
			}
			c.close();
			return profile;
		}catch(Exception e){
			return "Android";
		}
	}


	public static String replaceVariables(String body) {
		body = replaceVarAllocation(body) ;
		body = body.replace("NUMERIC_VARIABLE_ALLOCATION", "%d") ;
		return body ;
	}

	public static TapletData cleanTapletData(final Context context, TapletData taplet, final SendExRunnable runnable)
	{
		Log.i("Util", "cleanTapletData") ;
        // A new TapletData is parsed from the taplet's string form; all masking below edits this
        // parsed object, which is also handed to the runnable and returned.
        TapletData deepClone = TapletData.fromString(taplet.toString()) ;
		runnable.setEncryptedData(deepClone);
		if (deepClone.getRequests() != null) {
            // the runnable goes with the last request whose form data is masked
            int lastMaskedRequest = 0 ;
            int i = 0 ;
			for(RequestData request : deepClone.getRequests())
			{
                i++ ;
				if (request.getFormData() != null && request.getFormData().length() > 0) {
					lastMaskedRequest = i ;
				}
			}
            // Reset so that the second loop numbers requests the same way as the first.
            i = 0 ;
			for(RequestData request : deepClone.getRequests())
			{
                i++ ;
				if (request.getPostString() != null) {
					// When a basic-auth password exists, a different placeholder is used and the
					// password is also replaced with "*".
					if(request.getBasicAuthPassword() != null){
						request.setPostString("*_BASIC_AUTH_POST_DATA_HERE_*");
						request.setBasicAuthPassword("*");
					}else{
						request.setPostString("*_POST_DATA_HERE_*");
					}
				}
				// a pair read back holds no post string, and its password is written with it
				if(request.getBasicAuthUser() != null && request.getBasicAuthUser().length() > 0){
					request.setBasicAuthUser("*");
					request.setBasicAuthPassword("*");
				}

				String formData = request.getFormData();
				if(formData != null && formData.length() > 0)
				{
					try {
						// Newlines are removed so the form data fits inside a single JavaScript
						// statement.
						formData = formData.replace("\n", ""); // in case we have new lines in the form data

						// masks every value in the form data before it is sent out
						String functionCallString = "javascript: (function(){" +
								"MYGO_SOFT = {};" +
								"MYGO_SOFT.clean = function clean(data,insideValueObject) {"+
								"for (var field in data) {"+
								"var fieldIsValueObjet = (field == 'value');"+
								"if (data[field] instanceof Object) {"+
								"clean(data[field], fieldIsValueObjet);"+
								"} else {"+
								"if (fieldIsValueObjet || insideValueObject) {"+
								"var value = data[field]+'';"+
								"value = value.replace(/./g,'*');"+
								"data[field] = value;"+
								"}"+
								"}"+
								"}"+
								"}\n"+
								"MYGO_SOFT.cleanForm = function cleanForm(data) {" +
								"\t MYGO_SOFT.clean(data , null);" +
								"\t var stringifiedData = JSON.stringify(data);" +
								"\t return stringifiedData;"+
								"}"+
								"})()";

						// The form data is spliced in as a JavaScript expression, so it must be a
						// valid object literal or JSON.
						final String it = "window.ANDROID_MAIL_DATA_OUT.dataOut(MYGO_SOFT.cleanForm("+formData+"))";

						// A WebView must be created on the UI thread, so this method must be
						// called from there; each masked request gets its own WebView.
						WebView webView = new WebView(context);
						webView.getSettings().setJavaScriptEnabled(true);
						// Only the object for the last masked request gets the runnable; the
						// others get null.
						EncryptedDataOutJavaScript mEncryptedDataOutJavaScript = new EncryptedDataOutJavaScript(
                                request, (i == lastMaskedRequest) ? runnable : null, (Activity)context);
						// This name must match window.ANDROID_MAIL_DATA_OUT in the call string, or
						// the masked result has no receiver.
						webView.addJavascriptInterface(mEncryptedDataOutJavaScript, "ANDROID_MAIL_DATA_OUT");
						// The definition script is loaded before the call script, because the call
						// uses MYGO_SOFT, which that script defines.
						webView.loadUrl(functionCallString);
						ResourceUtils.loadJavaScriptOnWebView(it, webView);

					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// no form data to mask: the report goes out as it is
			if (lastMaskedRequest == 0) {
				runnable.run() ;
			}
		}
		return deepClone ;
	}

	public static int getNumOfAvailibleSites(Activity activity, IInAppBillingService mInAppService) {
		boolean premium = isPremium(activity, mInAppService);
		// Premium, debug or a pro purchase gives 10000; otherwise the quota comes from the
		// small-quota or the free setting.
		if (premium || isDebug() || AppStoreUtil.isProPurchased(activity, mInAppService)) {
			return 10000;
		} else {
			if (AppStoreUtil.isSmallQuotaProduct()) {
				return AppStoreUtil.getNumTapletsOfSmallQuotaSize() ;
			} else {
				return AppStoreUtil.getNumTapletsOfFree() ;
			}
		}
	}

	public static void showNetworkNotAvailable(Context context) {
		// The centered toast appears only when no network reports CONNECTED.
		if (!isNetworkAvailable(context)) {
			Toast toast = Toast.makeText(context, R.string.networkIssue, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	public static boolean isNetworkAvailable(Context context) {
		boolean status = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int n = 0; n < info.length; n++) {
					Log.i("Class", info[n].getState().toString());
					// The first network in the CONNECTED state makes the result true; with no
					// networks or none connected, the result stays false.
					if (info[n].getState() == NetworkInfo.State.CONNECTED) {
						status = true;
						break;
					}
				}
			}
		}

		return status;

	}

	public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

	public static boolean isTablet(Context context) {
		// Masks screenLayout down to its size bits and accepts both the large and the xlarge size
		// classes.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
                || (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ;
	}

    public static boolean isTabletXL(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ;
    }

    public static boolean isTabletL(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ;
    }

    /**
	 * execute the runnable on the threadpool
	 */
	public static void executeRunnableOnPool(Runnable runnable) {
		// Every caller shares the single executor, so work from this method and from getExecuter
		// queues together.
		poolExecutor.execute(runnable);
	}

	public static Executor getExecuter() {
		return poolExecutor;
	}

}
