/*
 * Records a user's walk through a website in an embedded WebView as an ordered list of RequestData
 * entries, each holding a URL and the form data that the injected record script reports, and saves
 * that list as a TapletData. onCreate stores the root URL as the first entry and starts loading
 * it. Each navigation goes through RecorderWebViewClient.shouldOverrideUrlLoading into
 * shouldProcessRequest, which decides whether the step is stored. onPageFinished re-injects the
 * script and arms a wake-up timer whose callback runs checkDoneLoading until the page is quiet,
 * and then enables the stop button. The loading flags, timestamps and recordedRequests are shared
 * by all of these paths, and dontLoadAnything and mPaused switch most of them off.
 */
package com.rentetra.android.loginbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.rentetra.android.loginbox.browser.PageReadyCallBackListener;
import com.rentetra.android.loginbox.browser.PageReadyCallBackManager;
import com.rentetra.android.loginbox.browser.ReadyJavaScriptHandler;
import com.rentetra.android.loginbox.browser.RecorderJavaScriptHandler;
import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.db.RequestData;
import com.rentetra.android.loginbox.db.TapletData;
import com.rentetra.android.loginbox.ui.CustomEditText;
import com.rentetra.android.loginbox.ui.OffsetTextView;
import com.rentetra.android.loginbox.ui.PopupDialog;
import com.rentetra.android.loginbox.ui.TapinFloatingToolbar;
import com.rentetra.android.loginbox.util.ABTesting;
import com.rentetra.android.loginbox.util.AndroidUI;
import com.rentetra.android.loginbox.util.DebugUtils;
import com.rentetra.android.loginbox.util.PreferencesManager;
import com.rentetra.android.loginbox.util.ResourceUtils;
import com.rentetra.android.loginbox.util.ThumbnailRetriever;
import com.rentetra.android.loginbox.util.Tracker;
import com.rentetra.android.loginbox.util.UITheme;
import com.rentetra.android.loginbox.util.URLUtils;
import com.rentetra.android.loginbox.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements PageReadyCallBackListener so the page-ready timer can call callbackWakeup. Implements
 * View.OnTouchListener so that real finger touches on the WebView can be told apart from
 * navigations that the page starts on its own.
 */
public class RecorderActivity extends BaseFragmentActivity implements
		PageReadyCallBackListener, View.OnTouchListener {

	private TapINWebview mainWebView;
	/**
	 * Creates the delayed wake-ups that drive checkDoneLoading. Every createWithTimer call here
	 * passes TIME_TO_WAIT_DURING_LOAD + 100 ms, which is 3100 ms, with this activity as the
	 * listener.
	 */
	private PageReadyCallBackManager pageReadyCallBackManager = new PageReadyCallBackManager();
	WebView iframeWebView;
	/**
	 * URL of the last page that finished loading, written in onPageFinished. shouldProcessRequest
	 * uses it to let in-page anchor navigation through without storing a new step.
	 */
	String currentPage;
	public static final String TAG = "LoginBox Recorder";
	private static final String JS_ACTION_PREFIX = "tapin-action:";
	/**
	 * Evaluates to "tapin-action:XMLHttpRequest". storeRequest treats URLs with this prefix as
	 * in-page requests that will not be followed by a page load.
	 */
	private static final String XML_HTTP_REQUEST_PREFIX = JS_ACTION_PREFIX
			+ "XMLHttpRequest";
	private static final String RECORDING_GA_CATEGORY = "Recorder Action";
	/**
	 * Highest progress state shown so far. updateProgressText only moves it forward, and
	 * initRequestVariables resets it to -1 for each new navigation.
	 */
	int progressState;
	private static final int STATE_LOADING_FROM_SERVER = 1;
	private static final int STATE_LOADING_TO_WEBVIEW = 2;
	private static final int STATE_RECORDING = 3;
	/**
	 * Quiet period in milliseconds. isStillLoading reports loading until this much time passes
	 * with no activity, so the timers wait 100 ms longer than this to land after the window
	 * closes.
	 */
	private static final long TIME_TO_WAIT_DURING_LOAD = 3000;

	// -- Recording block -- //
	private RecorderJavaScriptHandler recorderJavaScriptHandler;
	private ReadyJavaScriptHandler readyJavaScriptHandler;
	String rootURLString;
	/**
	 * Maps a URL to a millisecond timestamp. isRedirectRequeset matches new navigations against
	 * these keys, and initRequestVariables clears the map on each user-caused navigation.
	 */
	Map<String, Long> redirectedURLs;
	private String initialTitle;
	long bid;
	/**
	 * Steps recorded in order, with index 0 being the root URL stored in onCreate.
	 * finishedLoading, processJSAction, setLoginFailure and the save dialog all read the last or
	 * first element without checking that the list is non-empty.
	 */
	List<RequestData> recordedRequests = new ArrayList<RequestData>();
	boolean isSubmitFailure;
	boolean hideLoadingMessageWhenDone;
	boolean waitForRecordRequestToLoad;
	/**
	 * Set to 0 in onCreate. checkDoneLoading asks finishedLoading to detect login failure only
	 * when this is above zero.
	 */
	int currentRequestIndex;
	/**
	 * Decremented in onPageFinished. storeRequest clears waitingForFinishLoad for an
	 * XMLHttpRequest entry only while this is exactly 0.
	 */
	int currentActiveRequestCount;
	int numberOfCookies;
	Map<String, String> redirectionFromTo;
	boolean isFinishRecordingTipShown;
	boolean shouldShowFinishRecordingTip;
	boolean isFormClickedJSFound;
	private ProgressDialog progressDialog;
	boolean userClicked;
	/**
	 * Millisecond time of the last ACTION_DOWN on the WebView. shouldProcessRequest compares it
	 * with the JS click time and the activity time.
	 */
	long lastUserTouchTime;
	long lastDetectedJSClickTime;
	long lastUserClickedActionTime;
	private boolean mFirstTimeRecordingIsEnabled;
	/**
	 * True from initRequestVariables until onPageFinished. While it is true, isStillLoading
	 * reports loading no matter how long the page has been quiet.
	 */
	boolean waitingForFinishLoad;
	/**
	 * Time of the last navigation or store, in milliseconds. It starts the
	 * TIME_TO_WAIT_DURING_LOAD quiet window that isStillLoading measures.
	 */
	long lastActivityTimestamp;
	private long lastStoreTimestamp;
	/**
	 * Counts injections of the record script for the current navigation. finishedLoading injects
	 * again only while this is under 2, and initRequestVariables resets it to 0.
	 */
	int jsRecordingCount;
	/**
	 * True once a step has been stored since the last user-caused navigation. It blocks
	 * XMLHttpRequest stores in processJSAction and extra stores during a load in
	 * shouldProcessRequest.
	 */
	boolean isStoredSinceLastUserAction;
	/**
	 * The single pending delayed click check. While it is non-null, processJSAction ignores
	 * further "userClicked" actions, and the callback clears it in a finally block.
	 */
	UserClickActionCallback currentUserClickAction = null;
	boolean didTryToAuthenticate;
	String basicAuthURL;
	String basicAuthUser;
	String basicAuthPass;
	private boolean mPaused;
	// The tip on the record button shows once per recording.
	private boolean recordTipShown;
	/**
	 * Set when the user confirms stopping the recording and while the thumbnail editor is open.
	 * storeRequest, shouldProcessRequest, checkDoneLoading, onPageFinished and onFormDataReceived
	 * all return early while it is set.
	 */
	boolean dontLoadAnything;
	boolean isAuthenticated;
	private TapinFloatingToolbar floatingToolbar = null;
	boolean isAutoRefresh;
	private TranslateAnimation mAnimation;
	private TipDialog mTipDialog;
	String initialTapletTitle;
	private SaveTapletDialog mSaveDialog;

	private EditThumbnailFragment mEditThumbnailFragment;
	/**
	 * Index of a recorded security-question step that the page script reported as failed, or -1
	 * for none. setLoginFailure sets it, and every storeRequest resets it.
	 */
	private int loginFailureIndex = -1;
	private boolean mPreventRecordingTip;
	String ajaxIframeCandidateURLString;
	/**
	 * Candidate URLs that passed the sub-domain or scheme test and were handed to
	 * loadIframeWebview. A URL is skipped when it is seen again.
	 */
	private Set<String> iframeCandidateURLS = new HashSet<String>();

	/**
	 * Builds the recording screen, wipes earlier WebView state, stores the root URL as the first
	 * step and starts loading it. The order matters: window features before setContentView, maps
	 * before initRequestVariables, and the first store before loadUrl.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Tracker.startTrackActivity(this);

		// Android accepts requestFeature only before content is set, so these calls have to come
		// before setContentView further down.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		int showRecordingTipCount = PreferencesManager
				.showRecordingTipCount(this);
		// The "recording" tip is enabled for the first ten recordings. For example, a stored count
		// of 9 gives true and a count of 10 gives false, and stopAnimation increments the count.
		mFirstTimeRecordingIsEnabled = showRecordingTipCount < 10;

		// -- Recording block -- //
		bid = LocalStore.getInstance(this).generateNewUniqueTapletID();
		if (getIntent() != null && getIntent().getExtras() != null) {
			rootURLString = getIntent().getExtras().getString("url");
		}
		// Without a URL extra there is nothing to record, so the activity closes and returns to
		// the list before any view is built.
		if (rootURLString == null) {
			goToMainActivity();
			return;
		}

		setContentView(R.layout.recording_taplet);

		mainWebView = new TapINWebview(this);
		mainWebView.setOnTouchListener(this);
		LinearLayout webViewFiller = (LinearLayout) findViewById(R.id.webview);
		webViewFiller.addView(mainWebView);
		deleteWebviewPreviousCache();

		recorderJavaScriptHandler = new RecorderJavaScriptHandler(this);
		// The record script reaches the handler under this JavaScript name. The injected snippets
		// in finishedLoading and onPageFinished call window.MYGO_androidRecorderHandler.
		mainWebView.addJavascriptInterface(recorderJavaScriptHandler,
				"MYGO_androidRecorderHandler");
		mainWebView.setWebViewClient(new RecorderWebViewClient(this));

		recordedRequests = new ArrayList<RequestData>();
		isSubmitFailure = false;
		hideLoadingMessageWhenDone = false;
		waitForRecordRequestToLoad = false;
		currentRequestIndex = 0;
		currentActiveRequestCount = 0;
		numberOfCookies = 0;

		if (redirectedURLs == null) {
			redirectedURLs = new HashMap<String, Long>();
		}

		if (redirectionFromTo == null) {
			redirectionFromTo = new HashMap<String, String>();
		}

		// Every cookie in the shared WebView cookie store is removed, so the recorded session
		// starts with no cookies left over from earlier browsing.
		CookieSyncManager.createInstance(this);
		CookieManager chromeCookieManager = CookieManager.getInstance();
		chromeCookieManager.removeAllCookie();

		String host = URLUtils.getHost(rootURLString);
		Tracker.trackView(this, "Record screen");
		Tracker.trackEventWithCategory(this, "Record", "Start", host,
				0);
		AppsFlyerLib.trackEvent(this, "record", null);
		Map<String, String> customEvents = new HashMap<String, String>();
		customEvents.put("record", host);
		Adjust.trackEvent("YOUR_ADJUST_EVENT_TOKEN", customEvents);
		// set up view and recorder script
		initRequestVariables(rootURLString);

		// store first request
		storeRequest(rootURLString, mainWebView, true);

		// Start loading site on web view to start recording.
		mainWebView.loadUrl(rootURLString);

		RelativeLayout cancelRecordButton = (RelativeLayout) findViewById(R.id.cancelRecordingPosition);
		// Cancelling mid-recording asks for confirmation first. That is why backToMainActivity is
		// called with true here.
		cancelRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToMainActivity(true);
			}
		});

		initAndStartAnimation();

		
	    final View goTipView = findViewById(R.id.goClickMessage);
	    // Any touch fades out the "Go" tip. Returning false lets the touch continue to the views
	    // underneath.
	    goTipView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {

	        	goTipView.setVisibility(View.INVISIBLE);
	        	Animation animationFadeOut = AnimationUtils.loadAnimation(RecorderActivity.this,
	        			R.anim.fadeout);
		        goTipView.startAnimation(animationFadeOut);
		        return false;
	        }
	    });

	}

	/**
	 * Clears HTTP-auth credentials and saved form data from the WebView database on a pool thread,
	 * so this disk work does not block onCreate.
	 */
	private void deleteWebviewPreviousCache() {
		Util.executeRunnableOnPool(new Runnable() {
			@Override
			public void run() {

				/*
				 * Remove HTTP auth user names, passwords and form data saved
				 * by previous sessions.
				 */
				WebViewDatabase.getInstance(RecorderActivity.this)
						.clearHttpAuthUsernamePassword();
				WebViewDatabase.getInstance(RecorderActivity.this)
						.clearFormData();
			}
		});
	}

	/**
	 * Captures the WebView image on the calling thread, which is the UI thread when onPageFinished
	 * calls it. Saving the preview and caching the thumbnail then happen on a pool thread. If no
	 * bitmap is returned, nothing is saved.
	 */
	public void cachePreviewAndThumbnail() {
		final byte[] bitmapData = ThumbnailRetriever.getInstance()
				.getBitmapFromView(mainWebView);
		if (bitmapData != null) {
			Util.executeRunnableOnPool(new Runnable() {

				@Override
				public void run() {
					ThumbnailRetriever.getInstance()
							.savePreview(bitmapData, bid, RecorderActivity.this);
					ThumbnailRetriever.getInstance().cacheThumbnail(bid,
							rootURLString, RecorderActivity.this);
				}
			});
		}
	}

	/**
	 * Called when a page has finished loading. It hides the mask over the WebView and arms the
	 * stop button. The button disables itself on click so the save dialog cannot open twice, and
	 * the save dialog's cancel button turns it back on.
	 */
	public void listenToStopRecording() {
		RelativeLayout stopRecording = (RelativeLayout) findViewById(R.id.recordingPosition);
		stopRecording.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setBackgroundResource(R.drawable.record_pressed);
				v.setEnabled(false);
				onStopRecordClick();
				v.setBackgroundResource(R.drawable.record_circle_regular);
			}
		});
		Button mask = (Button) findViewById(R.id.maskRecordWebView);
		mask.setVisibility(View.GONE);
	}

	/**
	 * Does nothing while paused. With alertDialogPresented false it leaves at once, which is the
	 * path after saving. With true it first asks the user to confirm stopping.
	 */
	private void backToMainActivity(boolean alertDialogPresented) {
		if (!mPaused) {
			if (!alertDialogPresented) {
				goToMainActivity();

			} else {
				if (!isFinishing()) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							this);

					alertDialog.setTitle(R.string.confirmStopRecordingTitle);
					alertDialog
							.setMessage(R.string.confirmStopRecordingSubTitle);
					alertDialog.setPositiveButton(
							R.string.stopRecordingDialogYes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Stops all further recording work before leaving, so late
									// WebView callbacks store nothing.
									dontLoadAnything = true;
									goToMainActivity();

								}

							});
					alertDialog.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					// The activity can start finishing while the builder is being set up, and
					// showing a dialog on a finishing activity fails, so this is checked again.
					if (!isFinishing()) {
						alertDialog.show();
					}
				}
			}
		}

	}

	/**
	 * Finishes this screen and brings the list activity forward. FLAG_ACTIVITY_CLEAR_TOP drops any
	 * activities stacked above an existing instance of the list.
	 */
	private void goToMainActivity() {

		Tracker.trackEventWithCategory(this, RECORDING_GA_CATEGORY, "close",
				"closeButton", 0);
		finish();
		Intent intent = new Intent(this, TapletMainListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void recordUrl() {
	}

	/**
	 * Removes any fragment already tagged "tapingToolbar" in the same transaction before showing a
	 * new toolbar, so only one stays on screen. The activity is wired as the listener when it
	 * implements the listener interface.
	 */
	public static TapinFloatingToolbar launchToolbar(Activity activity) {
		FragmentTransaction ft = activity.getFragmentManager()
				.beginTransaction();
		Fragment prev = activity.getFragmentManager().findFragmentByTag(
				"tapingToolbar");
		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		// Create and show the dialog.
		TapinFloatingToolbar tapinFloatingToolbar = TapinFloatingToolbar
				.newInstance();
		if (activity instanceof TapinFloatingToolbar.FloatingToolbarListener) {
			tapinFloatingToolbar
					.setFloatingToolbarListener((TapinFloatingToolbar.FloatingToolbarListener) activity);
		}

		tapinFloatingToolbar.show(ft, "tapingToolbar");
		return tapinFloatingToolbar;
	}

	public void onBackTaplet() {
	}

	public void onTapletsMenuClick() {
		finish();
	}

	public void onRecordClick() {
		recordUrl();
	}

	/**
	 * Opens the save dialog unless the activity is paused.
	 */
	public void onStopRecordClick() {
		if (!mPaused) {
			createTapletData();
		}
	}

	/**
	 * Only ACTION_DOWN marks a real user click and stamps its time. Returning false leaves the
	 * touch for the WebView to handle.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			userClicked = true;
			lastUserTouchTime = System.currentTimeMillis();
		}
		return false;
	}

	private void initLastActivityTimestamp() {
		lastActivityTimestamp = System.currentTimeMillis();
	}

	/**
	 * Check if we are done loading web page and form filling. If yes finish
	 * loading. If not start a "wake up" timer to check later.
	 */
	void checkDoneLoading() {
		if (dontLoadAnything) {
			return;
		}

		if (mPaused) {
			return;
		}

		if (isStillLoading()) {
			updateProgressText(STATE_RECORDING);

			pageReadyCallBackManager.createWithTimer(
					TIME_TO_WAIT_DURING_LOAD + 100, RecorderActivity.this);
		} else {
			boolean detectLoginFailure = currentRequestIndex > 0;
			finishedLoading(detectLoginFailure);
		}
	}

	/**
	 * Runs once a page is quiet. It compares the password flag the script reports now with the
	 * flag on the last stored step to log a login failure, or asks the script to check a
	 * security-question failure. It then re-records forms, asks whether JS caused the redirect,
	 * and ends the loading UI.
	 */
	private void finishedLoading(boolean detectLoginFailure) {
		boolean hasPasswordField = recorderJavaScriptHandler
				.hasPasswordValue();

		int numOfRecordedRequests = recordedRequests.size();
		RequestData prevRequestData = recordedRequests
				.get(numOfRecordedRequests - 1);
		boolean lastRequestHadPass = false;
		if (numOfRecordedRequests > 0
				&& recordedRequests.get(numOfRecordedRequests - 1)
						.getHasPasswordValue()) {
			lastRequestHadPass = true;
		}

		// When the last step was a security question, failure is judged by the page script. The
		// plain password comparison applies only to other steps.
		if (prevRequestData.isSecurityQuestion()) {

			ResourceUtils.loadJavaScriptOnWebView(
					"javascript:window.MYGO_SOFT.checkSecurityQuestionFailure();",
					mainWebView);
		} else {

			// A password field still present after a step that submitted a password suggests the
			// same login page came back, so only an analytics event is sent.
			if (hasPasswordField && lastRequestHadPass) {
				String host = URLUtils.getHost(rootURLString);
				Tracker.trackEventWithCategory(this, "login-failure",
						"during record", host, 0);
			}
		}

		// A pending finish-recording tip is dropped while a password field is still on screen.
		if (!isFinishRecordingTipShown && shouldShowFinishRecordingTip
				&& hasPasswordField) {
			shouldShowFinishRecordingTip = false;
		}

		// Limits script injections per navigation, since onPageFinished and hideLoadingMessage
		// also inject the script.
		if (jsRecordingCount < 2) {
			recordJs();
		}

		// see if loading was redirected by JS, and if so save this
		// information to the last recorded request.
		loadJSStringOnUIThread("window.MYGO_androidRecorderHandler.setIsRedirectByJS(MYGO_SOFT.isRedirectByJS());");

		hideLoadingMessage();
	}

	/**
	 * Counts the injection, injects the record script on the UI thread with a call that records
	 * forms once they exist, and then checks whether the next page should be scanned for a
	 * security question.
	 */
	private void recordJs() {
		jsRecordingCount++;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ResourceUtils.loadWebviewResource(mainWebView, "record",
						getAssets(), "MYGO_SOFT.recordFormsWhenLoaded(); ");
			}

		});
		checkSecurityQuestion();
	}

	/**
	 * Turns on the page script's security-question check either right after a login, or when the
	 * last step is a security question that setLoginFailure marked as failed.
	 */
	private void checkSecurityQuestion() {
		int lastRecordedRequests = recordedRequests.size() - 1;

		if (didJustLoggedIn()
				|| (loginFailureIndex == lastRecordedRequests && recordedRequests
						.get(lastRecordedRequests).isSecurityQuestion())) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainWebView.loadJavaScript("MYGO_SOFT.checkSecurityQ = true");
				}
			});
		}
	}

	/**
	 * Needs at least two steps, so the root alone gives false. If the last step has both text and
	 * password values, the result is true. If it has only one of them, it needs "login" or "sign"
	 * in the form data, or "signin" or "login" in the URL, at a position above 0. Even then, any
	 * earlier step with a text or password value gives false. Example: [root, {text, password}]
	 * gives true.
	 */
	private boolean didJustLoggedIn() {
		boolean result = true;
		if (recordedRequests.size() - 1 > 0) {
			RequestData prevRequest = recordedRequests
					.get(recordedRequests.size() - 1);

			if (prevRequest.getHasTextValue()
					&& prevRequest.getHasPasswordValue()) {
				// just logged in
			} else if (prevRequest.getHasTextValue()
					|| prevRequest.getHasPasswordValue()) {
				if (prevRequest.getFormData() != null
						&& (prevRequest.getFormData().toLowerCase()
								.indexOf("login") > 0
								|| prevRequest.getFormData().toLowerCase()
										.indexOf("sign") > 0
								|| (prevRequest.getUrl() != null && prevRequest
										.getUrl().toLowerCase()
										.indexOf("signin") > 0) || (prevRequest
								.getUrl() != null && prevRequest.getUrl()
								.toLowerCase().indexOf("login") > 0))) {
					if (recordedRequests.size() > 1) {
						for (int i = recordedRequests.size() - 2; i >= 0; i--) {
							RequestData request = recordedRequests.get(i);
							if (request.getHasPasswordValue()
									|| request.getHasTextValue()) {
								return false;
							}
						}
					}
				} else {
					result = false;

				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Prefixes "javascript:" and runs the snippet on the UI thread, so callers on other threads
	 * can use it.
	 */
	private void loadJSStringOnUIThread(final String javascript) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ResourceUtils.loadJavaScriptOnWebView("javascript:" + javascript,
						mainWebView);
			}
		});
	}

	/**
	 * Appends an anchor-click step directly, without storeRequest, so loginFailureIndex and the
	 * script state are left unchanged. Null or empty data is ignored.
	 */
	public void createAnchorClickRequestData(String anchorClickedData, String urlString) {
		Log.d(TAG, "anchor: " + anchorClickedData);
		if (anchorClickedData == null || anchorClickedData.length() == 0)
			return;
		isFormClickedJSFound = true;
		RequestData requestData = new RequestData();
		requestData.setUrl(urlString);
		requestData.setFormData(anchorClickedData);
		recordedRequests.add(requestData);
		isStoredSinceLastUserAction = false;

	}

	@Override
	public void callbackWakeup() {
		// Each timer wake-up runs the same check as the periodic loop in checkDoneLoading.
		checkDoneLoading();
	}

	/**
	 * Keeps the full page title for the save dialog and shows a shortened one on screen. A title
	 * longer than 25 characters is cut to its first 24; for example, a 30-character title shows
	 * 24. The view update is posted to the UI thread.
	 */
	public void setInitialTitle(String initialTitle) {
		this.initialTitle = initialTitle;
		final String actionBarSettingTitle;

		if (this.initialTitle.length() > 25) {
			actionBarSettingTitle = this.initialTitle.substring(0, 24);
		} else {
			actionBarSettingTitle = this.initialTitle;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/* Show initial title only if title is defined */
				if (RecorderActivity.this.initialTitle != null) {
					TextView recordingTitleText = (TextView) findViewById(R.id.tapletNameText);
					recordingTitleText.setText(actionBarSettingTitle);
				}
			}
		});
	}

	/**
	 * A candidate URL whose host or scheme differs from the main window's, as judged by
	 * isDifferentSubDomainOrSchema, is remembered and handed to loadIframeWebview. The set holds
	 * only URLs that were handed on.
	 */
	public void checkAndLoadIframeWindow(String candidateURL, String mainWindowURL) {
		if (iframeCandidateURLS.contains(candidateURL)) {
			/* Already checked and found that we don't need to iframe this. */
			return;
		}

		if (isDifferentSubDomainOrSchema(mainWindowURL, candidateURL)) {
			iframeCandidateURLS.add(candidateURL);
			loadIframeWebview(candidateURL);
		}
	}

	private void loadIframeWebview(String iframeCandidateURLString) {
		Log.d(TAG, "loading iframe " + iframeCandidateURLString);
	}

	public void useDidClick(String action) {
	}

	/**
	 * Resets the per-navigation state. waitingForFinishLoad makes isStillLoading true until
	 * onPageFinished, and progressState -1 lets any progress message show. A '#' after position 0
	 * shows "loading page" at once.
	 */
	private void initRequestVariables(String newUrl) {
		jsRecordingCount = 0;
		isFormClickedJSFound = false;
		ajaxIframeCandidateURLString = null;
		waitingForFinishLoad = true;
		isStoredSinceLastUserAction = false;
		progressState = -1;
		if (newUrl.indexOf('#') > 0) {
			updateProgressText(STATE_LOADING_FROM_SERVER);
		}

		redirectedURLs.clear();
		redirectionFromTo.clear();
	}

	/**
	 * Handles actions reported by the page script. A "userClicked" is dropped within 500 ms of the
	 * previous one, or while a check is pending. If the form data differs from the last stored
	 * step it is stored at once; otherwise a check runs after 500 ms and a 3100 ms wake-up is
	 * armed. An "XMLHttpRequest:" action is stored only if nothing was stored since the last user
	 * action.
	 */
	public void processJSAction(String action) {
		Log.d(TAG, "processJSAction     "
				+ (System.currentTimeMillis() - lastUserClickedActionTime));

		if (action.equals("userClicked")) {
			if (currentUserClickAction != null) {
				return;
			}

			// ignore clicks that come too close to the previous one
			if (System.currentTimeMillis() - lastUserClickedActionTime < 500) {
				return;
			}
			lastUserClickedActionTime = System.currentTimeMillis();

			Handler handler = new Handler();

			String formData = recorderJavaScriptHandler.getFormData();
			// Relies on recordedRequests never being empty, which the root step stored in onCreate
			// provides.
			RequestData lastRecordedRequest = recordedRequests.get(recordedRequests.size()-1);
			if (formData != null && !formData.equals(lastRecordedRequest.getFormData())) {
				initLastActivityTimestamp();
				storeRequest(null, mainWebView, false);
			}
			else {
				currentUserClickAction = new UserClickActionCallback();
				handler.postDelayed(currentUserClickAction, 500);

				pageReadyCallBackManager
						.createWithTimer(TIME_TO_WAIT_DURING_LOAD + 100, this);
			}
		} else if (isStoredSinceLastUserAction == false
				&& action.startsWith("XMLHttpRequest:")) {

			Log.d(TAG, "processJSAction XML_HTTP_REQUEST_ACTION");
			storeRequest(action, mainWebView, false);
		}

		Log.d(TAG, "processJSAction 4");
		// Re-shows the floating toolbar, and the progress dialog with it, only when a toolbar
		// exists.
		runOnUiThread(new Runnable() {
			public void run() {
				if (floatingToolbar != null) {
					floatingToolbar.getDialog().show();

					if (progressDialog != null) {
						progressDialog.show();
					}
				}
			}
		});

	}

	/**
	 * Decides whether a navigation becomes a new recorded step. It returns false only while
	 * dontLoadAnything is set. A navigation counts as user-caused after a recent real touch or
	 * JS-detected click; otherwise it counts as part of the current load. For example, with no
	 * click and activity 1 s ago, it is treated as during-load, as in a redirect chain.
	 */
	public boolean shouldProcessRequest(WebView webView, String newUrl) {
		if (dontLoadAnything) {
			return false;
		}
		boolean isDuringLoad;
		String requestURLString = newUrl;
		boolean isRecentJSClick = false;
		
		// A tap seen only by the page script still counts as a click, and isRecentJSClick marks
		// that case.
		if (!userClicked) {
			userClicked = recorderJavaScriptHandler.didUserTouchedScreenNow();
			if (userClicked) {
				isRecentJSClick = true;
				Log.d(TAG, "userClicked - detected");
			}
		}

		if (lastDetectedJSClickTime > 0
				&& System.currentTimeMillis() - lastDetectedJSClickTime < 3000
				&& userClicked
				&& lastUserTouchTime > lastDetectedJSClickTime
				&& lastUserTouchTime > lastActivityTimestamp) {
			isDuringLoad = false;
		} else if (userClicked &&  lastDetectedJSClickTime > 0 && lastUserTouchTime > lastDetectedJSClickTime && 
				lastUserTouchTime - lastDetectedJSClickTime < 1 && 
				lastUserTouchTime - lastActivityTimestamp < 1.5 &&
				recorderJavaScriptHandler.getTimeSinceLastClick() < 100 && recorderJavaScriptHandler.getTimeSinceLastClick() > 0) {
			isDuringLoad = false;
		} else if (isRecentJSClick) {
			isDuringLoad = false;
		} else {
			isDuringLoad = isStillLoading();
		}

		Log.d(TAG, "isDuringLoad=" + isDuringLoad);
		// Every navigation restarts the quiet window, so a chain of redirects keeps isStillLoading
		// true.
		initLastActivityTimestamp();

		// A navigation after the page went quiet with no click is let through without being
		// stored. A clicked one starts a fresh step.
		if (! isDuringLoad) {
			if (! userClicked) {
				return true;
			}
			else {
				// The user clicked and we are about to load a new page. Clear all variables
				initRequestVariables(newUrl);
			}
		}

		/*
		 * Let non-http requests and anchor navigation inside the current page
		 * through without storing them.
		 */
		if (currentPage != null) {
			Log.d(TAG, "Current page: " + currentPage);

			// Non-http schemes and same-page '#' navigation are let through. The hash case
			// re-injects the script so forms on the same page are recorded again.
			if (!requestURLString.startsWith("http")) {
				// this is an internal browser request - let it happen
				return true;
			}
			if (requestURLString.startsWith(currentPage + "#")
					|| (requestURLString.equals(currentPage) && (requestURLString
							.charAt(requestURLString.length() - 1) == '#'))) {

				// this request was already recorded
				ResourceUtils.loadWebviewResource(mainWebView, "record",
						getAssets());
				mainWebView
						.loadJavaScript("if (typeof MYGO_SOFT != 'undefined') MYGO_SOFT.recordFormsWithDelay();");
				return true;
			}
		}

		boolean isRedirect = isRedirectRequeset(newUrl);

		// show progess dialog
		if (progressDialog != null) {
			progressDialog.show();
		}

		CookieSyncManager.createInstance(this);
		CookieManager.getInstance();

		boolean isFormClickDetected = false;
		if (recorderJavaScriptHandler.getLastFormClickTime() > 0) {
			isFormClickDetected = true;
		}

		// The script saw a form click, but this load already stored a plain navigation step. That
		// step is removed so the form submission replaces it.
		boolean needToReplaceLastStoredRequest = false;
		if (isFormClickDetected && !isFormClickedJSFound && isDuringLoad
				&& isStoredSinceLastUserAction) {
			isFormClickedJSFound = true;

			if (recordedRequests.size() > 0) {
				recordedRequests.remove(recordedRequests.size() - 1);
			}
			needToReplaceLastStoredRequest = true;
		}

		boolean shouldStoreRequest = true;
		// Known redirects and auto refreshes are not stored as new steps unless they replace the
		// last one.
		if (!needToReplaceLastStoredRequest && (isRedirect || isAutoRefresh)) {
			shouldStoreRequest = false;
		}

		
		Log.d(TAG, "isDuringLoad=" + isDuringLoad + "  shouldStoreRequest="
				+ shouldStoreRequest);

		// Stores in three cases: a user-caused navigation that should be stored, a replacement of
		// the last step, or the first store during a load.
		if (!isDuringLoad && shouldStoreRequest
				|| needToReplaceLastStoredRequest
				|| isDuringLoad && shouldStoreRequest
						&& !isStoredSinceLastUserAction) {

			storeRequest(requestURLString, webView, false);
		}
		return true;
	}
	
	private boolean isDifferentSubDomainOrSchema(String urlString1,
			String urlString2) {
		boolean result = false;
		if (urlString1 == null || urlString2 == null) {
			return false;
		}

		// search a dot after the host+port (if any) part of the url
		int schemaIndex1 = urlString1.indexOf(':');
		String domain1Url = getHost(urlString1);
		int index = domain1Url.indexOf('.');
		if (index < 0) {
			return false;
		}

		String subDomain1;
		String secondLevel1 = domain1Url.substring(index + 1);

		if (secondLevel1.indexOf('.') < 0) {
			// no www. or other subdomain
			subDomain1 = "www";
			secondLevel1 = domain1Url;
		} else {
			subDomain1 = domain1Url.substring(index);
		}
		Log.d(TAG, "candidate 1: " + subDomain1 + " " + secondLevel1);

		int schemaIndex2 = urlString2.indexOf(':');
		String domain2Url = getHost(urlString2);
		index = domain2Url.indexOf('.');
		if (index < 0) {
			return false;
		}
		String subDomain2;
		String secondLevel2 = domain2Url.substring(index + 1);
		if (secondLevel2.indexOf('.') < 0) {
			// no www. or other subdomain
			subDomain2 = "www";
			secondLevel2 = domain2Url;
		} else {
			subDomain2 = domain2Url.substring(index);
		}

		Log.d(TAG, "candidate 2: " + subDomain2 + " " + secondLevel2);

		String schema1 = urlString1.substring(0, schemaIndex1);
		String schema2 = urlString2.substring(0, schemaIndex2);
		if (subDomain1.equals(subDomain2)) {
			if (schema1.equals(schema2) && secondLevel1.equals(secondLevel2)) {
				// same schema and same second level domain
				result = true;
			} else if (!secondLevel1.equals(secondLevel2)
					&& schema1.equals("https")
					&& (urlString1.indexOf("Login") > -1
							|| urlString1.indexOf("login") > -1
							|| urlString1.indexOf("logon") > -1
							|| urlString1.indexOf("ignin") > -1 )
					
					) {
				result = true;
			} else if (urlString1.indexOf("://odc.officeapps.live.com/odc/emailhrd") > -1) {
				// microsoft sharepoint
				result = true;
				
			} else {
				result = false;
			}
		} else {
			result = true;
		}

		return result;
	}

	public static String getHost(String url) {
		String host = "";
		if (url == null || url.length() == 0) {
			host = "";
		} else {
			int doubleslash = url.indexOf("//");
			if (doubleslash == -1) {
				doubleslash = 0;
			} else {
				doubleslash += 2;
			}
			int end = url.indexOf('/', doubleslash);
			if (end < 0) {
				end = url.length();
			}

			int port = url.indexOf(':', doubleslash);
			end = (port > 0 && port < end) ? port : end;

			host = url.substring(doubleslash, end);
		}
		return host;
	}

	/**
	 * Store current form data and url into a RequestData object and add it to
	 * recordedRequests.
	 */
	private boolean storeRequest(String requestURLString, WebView webView,
			boolean isFirstRequest) {
		boolean result = false;

		if (dontLoadAnything) {
			return false;
		}

		Log.d(TAG, "in storeRequest.");

		if (recorderJavaScriptHandler.getFormData() == null
				&& requestURLString == null) {
			Log.d(TAG, "in storeRequest. fromData: null");

			return false;
		}

		synchronized (this) {
			// initialize request data to fill with data.
			String formDataJSON = null;
			RequestData requestData = new RequestData();
			requestData.setUrl(requestURLString);

			// if the first request, JS is not injected, so don't look for js
			// data
			if (!isFirstRequest) {

				loadRecordScript();
				formDataJSON = recorderJavaScriptHandler.getFormData();
				
				if (recorderJavaScriptHandler.isRedirecctByJS()) {
					return true;
				}
				if (formDataJSON == null) {
					Log.d(TAG, "formDataJSON == null");
				}

				if (DebugUtils.getInstance().isDebugDevice(this)) {
					Log.d(TAG, "formDataJSON: " + formDataJSON);
				}
				if (formDataJSON == null || formDataJSON.length() == 0) {
					Log.d(TAG, "didn't find any form");
				} else {
					requestData.setFormData(formDataJSON);
					isFormClickedJSFound = true;

				}

				boolean hasPasswordField = recorderJavaScriptHandler
						.hasPasswordValue();

				requestData.setHasPasswordValue(hasPasswordField);
				boolean hasTextField = recorderJavaScriptHandler
						.hasTextValue();
				requestData.setHasTextValue(hasTextField);

				if (!isFinishRecordingTipShown && hasPasswordField) {
					shouldShowFinishRecordingTip = true;
				}

			}

			// Marks that this load has been stored, so shouldProcessRequest and processJSAction do
			// not store it again.
			iframeWebView = null;
			isStoredSinceLastUserAction = true;
			waitForRecordRequestToLoad = true;

			if (requestData.isSecurityQuestion()) {
				String host = URLUtils.getHost(rootURLString);
				Tracker.trackEventWithCategory(this, "Security Question",
						"Side Recorded", host, 0);
			}
			Log.d(TAG, "adding request with index=" + recordedRequests.size());
			recordedRequests.add(requestData);
			lastStoreTimestamp = System.currentTimeMillis();
			// A new step ends any pending security-question failure, since that failure referred
			// to the previous last index.
			loginFailureIndex = -1;

			recorderJavaScriptHandler.init();

			// clear the js which is not cleared if the new page has no forms
			final Runnable clearJSRunnable = new Runnable() {
				@Override
				public void run() {
					mainWebView.loadJavaScript("MYGO_SOFT.clearAfterRequestSaved();");
				}
			};

			if (requestData.getFormData() != null) {
				// if this page has a form, run immediately since it will not
				// wait for another request
				this.runOnUiThread(clearJSRunnable);
			} else {
				// wait before running since js execution seems to fail if
				// called right after js is received
				AndroidUI.runOnUiThreadWithDelay(this, 500, clearJSRunnable);
			}

			// An in-page request has no page load to wait for, so the loading UI ends now. The
			// loading flag is cleared only when no other page loads are outstanding.
			if (requestURLString != null
					&& requestURLString.startsWith(XML_HTTP_REQUEST_PREFIX)) {
				hideLoadingMessage();

				if (currentActiveRequestCount == 0) {
					waitingForFinishLoad = false;
				}
			} else {
				result = true;
			}
			return result;
		}
	}


	/**
	 * Invoked when recorder js detects a change in form data. store the form
	 * data in the last saved object.
	 * 
	 * @param formData
	 */
	public void onFormDataReceived(String formData) {
		if (dontLoadAnything) {
			return;
		}

		long timeSinceLastStore = System.currentTimeMillis() - lastStoreTimestamp;
		Log.i(TAG, "formData recieved. Time since last store: "
				+ timeSinceLastStore);
		if (isStillLoading() && timeSinceLastStore < 400
				&& recordedRequests.size() > 0) {
			if (recordedRequests.get(recordedRequests.size() - 1)
					.getFormData() == null) {
				if (DebugUtils.getInstance().isExtraDebug()) {
					Log.i(TAG, "Adding formData to last request");

					if (DebugUtils.getInstance().isDebugDevice(this)) {
						Log.i(TAG, "formData: " + formData);
					}
				}
				lastStoreTimestamp = System.currentTimeMillis();
				recordedRequests.get(recordedRequests.size() - 1).setFormData(
						formData);
				recorderJavaScriptHandler.init();
			} else if (timeSinceLastStore < 400) {
				recorderJavaScriptHandler.clearFormData();
			}
		} else {
			Log.i(TAG,
					"***********************************************************");
		}

	}

	/**
	 * Injects the record script on the UI thread without any follow-up call.
	 */
	private void loadRecordScript() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ResourceUtils.loadWebviewResource(mainWebView, "record",
						getAssets());
			}
		});
	}

	/**
	 * Builds the taplet from the current steps, hands it to LocalStore to save asynchronously, and
	 * leaves with no confirmation dialog.
	 */
	void executeSaveTapletData(String tapletName) {
		TapletData tapletData = createTapletData(tapletName);

		LocalStore.getInstance(this).saveTapletAsync(tapletData);
		backToMainActivity(false);
	}

	private TapletData createTapletData(String tapletName) {
		TapletData tapletData = new TapletData();
		tapletData.setTid(bid);
		// The taplet is given this activity's own list object.
		tapletData.setRequests(recordedRequests);
		tapletData.setCreateDate(System.currentTimeMillis());
		tapletData.setTitle(tapletName);
		return tapletData;
	}

	/**
	 * Returns true if the URL exactly equals a key in redirectedURLs. It then drops entries whose
	 * stored time is more than 120 ms before now.
	 */
	private boolean isRedirectRequeset(String requestURLString) {
		boolean found = false;

		long now = System.currentTimeMillis();
		Log.d(TAG, "comparing: " + requestURLString);
		for (String urlString : redirectedURLs.keySet()) {
			if (urlString.equals(requestURLString)) {
				found = true;
				Log.d(TAG, "found match!");

				break;
			} else {
				Log.d(TAG, "no match: " + urlString);
			}
		}

		// clean up
		for (String urlString : redirectedURLs.keySet()) {
			long requestKeyTime = redirectedURLs.get(urlString);
			if (now - requestKeyTime > 120) {
				redirectedURLs.remove(urlString);
			}
		}
		return found;
	}

	/**
	 * Loading means either waiting for onPageFinished or less than 3000 ms since the last
	 * activity. Example: activity 2000 ms ago gives true; 3500 ms ago with no pending load gives
	 * false.
	 */
	private boolean isStillLoading() {
		if (waitingForFinishLoad
				|| (System.currentTimeMillis() - lastActivityTimestamp < TIME_TO_WAIT_DURING_LOAD)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ends the loading UI on the UI thread: it arms the stop button, stops the stripes and hides
	 * the progress dialog. After the first login-like step it plays the record-button hint once.
	 * userClicked is cleared at once on the calling thread, and the script is re-injected after 1
	 * s for forms that appear late.
	 */
	private void hideLoadingMessage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listenToStopRecording();
				stopAnimation();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.hide();
				}

				if (recordedRequests.size() > 1 && ! recordTipShown) {
					RequestData requestData = recordedRequests
							.get(recordedRequests.size() - 1);
					if (requestData.getHasPasswordValue()
							&& requestData.getHasTextValue()) {
						recordButtonAnimation();
						recordTipShown = true;
					}
				}
			}

		});

		userClicked = false;
		// wait for forms to load and load scripts and index them.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				recordJs();
			}
		}, 1000);

	}

	private void updateProgressText(final int currentState) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Messages only move forward. For example, with state 2 shown, a later request for
				// state 1 is ignored. Nothing changes while there is no progress dialog.
				if (currentState > progressState && progressDialog != null) {
					progressState = currentState;

					if (progressState == STATE_LOADING_FROM_SERVER) {
						progressDialog.setMessage(getString(R.string.loadingPage));
					} else if (progressState == STATE_LOADING_TO_WEBVIEW) {
						progressDialog.setMessage(getString(R.string.waitingForPageToLoad));
					} else if (progressState == STATE_RECORDING) {
						progressDialog.setMessage(getString(R.string.analyzingPage));
					}
				}

			}
		});
	}

	/**
	 * mPaused blocks the stop, back and done-loading paths. The save and tip dialogs are cancelled
	 * so they do not outlive the visible screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
		if (mSaveDialog != null) {
			mSaveDialog.cancel();
		}

		if (mTipDialog != null) {
			mTipDialog.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	private class RecorderWebViewClient extends WebViewClient {

		private Activity parentActivity;

		private RecorderWebViewClient(Activity parentActivity) {
			this.parentActivity = parentActivity;
		}

		/**
		 * When shouldProcessRequest approves, the progress dialog shows, the WebView is masked and
		 * the stripe animation restarts. The WebViewClient default decides the return value;
		 * otherwise it returns false so the WebView loads the URL itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView,
				final String newUrl) {
			boolean shouldOverrideUrlLoading;
			if (shouldProcessRequest(webView, newUrl)) {
				
				if (progressDialog != null) {
					progressDialog.show();
				}
				continueRecording(newUrl);
				
				shouldOverrideUrlLoading = super.shouldOverrideUrlLoading(
						webView, newUrl);
			} else {
				shouldOverrideUrlLoading = false;
			}
			return shouldOverrideUrlLoading;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

		}

		/**
		 * On each finished page: it records the current URL, asks the page for iframe candidates
		 * and its title, injects the record script and arms the 3100 ms wake-up. It also clears
		 * waitingForFinishLoad and caches a preview. It does nothing once loading is blocked.
		 */
		@Override
		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);
			if (dontLoadAnything) {
				return;
			}

			// Update current page.
			final WebView webViewObj = webView;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentPage = webViewObj.getUrl();
				}
			});

			updateProgressText(STATE_LOADING_TO_WEBVIEW);
			ResourceUtils
					.loadJavaScriptOnWebView(
							"javascript:window.MYGO_androidRecorderHandler.checkAndLoadIframeWindow(document.URL, '" + rootURLString + "');",
							webView);

			// Pairs with the zero check in storeRequest that decides whether an XMLHttpRequest
			// step may clear waitingForFinishLoad.
			currentActiveRequestCount--;
			waitForRecordRequestToLoad = false;
			ResourceUtils
					.loadJavaScriptOnWebView(
							"javascript:window.MYGO_androidRecorderHandler.setInitialTitle(document.title);",
							webView);

			initLastActivityTimestamp();
			jsRecordingCount++;
			String postLoadCode = "if(typeof MYGO_SOFT != 'undefined' ){MYGO_SOFT.recordFormsWhenLoaded();} ";
			ResourceUtils.loadWebviewResource(mainWebView, "record", parentActivity.getAssets(), postLoadCode);
			pageReadyCallBackManager.createWithTimer(TIME_TO_WAIT_DURING_LOAD + 100, (PageReadyCallBackListener) parentActivity);

			waitingForFinishLoad = false;
			cachePreviewAndThumbnail();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Do not load pages with invalid certificates
			handler.cancel();
		}

		/**
		 * Answers a basic-auth challenge with credentials saved in the WebView for this host and
		 * realm when the handler allows it. Otherwise it prompts the user.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {

			/*
			 * Get username and password from the cache available in the
			 * native webview (including http auth username and password).
			 */
			String username = null;
			String password = null;
			if (handler.useHttpAuthUsernamePassword() && view != null) {
				String[] credentialsPair = view.getHttpAuthUsernamePassword(
						host, realm);
				if (credentialsPair != null && credentialsPair.length == 2) {
					username = credentialsPair[0];
					password = credentialsPair[1];
				}
			}

			if (username != null && password != null) {

				handler.proceed(username, password);
			} else {
				showHttpAuthDialog(handler, host, realm, null, null, null);
			}

		}

		/**
		 * The dialog cannot be cancelled, so the handler always gets either proceed or cancel. The
		 * entered user and password are attached to the recorded steps through RequestData and
		 * saved in the WebView for this host and realm.
		 */
		private void showHttpAuthDialog(final HttpAuthHandler handler,
				final String host, final String realm, final String title,
				final String name, final String password) {

			AlertDialog.Builder httpAuthDialog = new AlertDialog.Builder(
					parentActivity);
			httpAuthDialog
					.setTitle(R.string.authentication)
					.setView(
							parentActivity.getLayoutInflater().inflate(
									R.layout.basic_auth, null))
					.setCancelable(false)
					.setPositiveButton(R.string.login,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInteface,
										int whichButton) {
									Dialog dialog = (Dialog) dialogInteface;
									final EditText userNameField = (EditText) dialog
											.findViewById(R.id.username);
									final String userName = userNameField
											.getText().toString();
									final EditText userPassField = (EditText) dialog
											.findViewById(R.id.password);
									final String userPass = userPassField
											.getText().toString();

									// Save basic auth user and pass to last
									// action
									RequestData.updateLastURLBasicAutheUsername(
											userName, userPass,
											recordedRequests);
									mainWebView.setHttpAuthUsernamePassword(
											host, realm, userName, userPass);
									Log.i(TAG, "basic auth data saved to last request");
									handler.proceed(userName, userPass);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									handler.cancel();
								}
							}).create().show();
		}

	}

	public void finishEditThumnail(View v) {
		closeEditThumbnailFragment(false);
	}

	/**
	 * Leaves thumbnail editing: it re-enables loading, optionally saves the crop, hides the top
	 * bar and reopens the save dialog. commitAllowingStateLoss lets the removal go through even
	 * after the activity state was saved.
	 */
	private void closeEditThumbnailFragment(boolean saveCroppedBitmap) {

		if (mEditThumbnailFragment != null) {
			dontLoadAnything = false;
			if (saveCroppedBitmap)
				mEditThumbnailFragment.saveCroppedBitMap();
			ImageView navBarOnTop = (ImageView) findViewById(R.id.navBarOnTop);
			navBarOnTop.setVisibility(View.GONE);

			RelativeLayout buttonsNavBarOnTop = (RelativeLayout) findViewById(R.id.buttons_thumbnails_edit_on_record_top);
			buttonsNavBarOnTop.setVisibility(View.GONE);

			FragmentManager fragmentManager = getSupportFragmentManager();
			android.support.v4.app.FragmentTransaction tx = fragmentManager.beginTransaction();

			// show the save dialog again
			createTapletData();

			tx.remove(mEditThumbnailFragment);

			mEditThumbnailFragment.resetMainView();
			tx.commitAllowingStateLoss();
		}

	}

	public void acceptEditThumnail(View v) {
		closeEditThumbnailFragment(true);
	}

	/**
	 * Show the dialog for naming and saving the recorded taplet.
	 */
	@SuppressLint("NewApi")
	private void createTapletData() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("saveTaplet");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		mSaveDialog = new SaveTapletDialog(this, R.style.SaveTapleDialog1);
		if (recordedRequests != null && recordedRequests.size() > 0) {
			mSaveDialog.setInitialText(initialTitle);
		}
		mSaveDialog.setTapletId(bid);
		mSaveDialog.setCancelable(false);
		String url = recordedRequests.get(0).getUrl();
		mSaveDialog.setUrl(url);

		mSaveDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mSaveDialog.setContentView(R.layout.save_taplet_dialog_view_layout);
		mSaveDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		mSaveDialog.setCanceledOnTouchOutside(false);
		mSaveDialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		WindowManager.LayoutParams params = mSaveDialog.getWindow().getAttributes();
		params.y = UITheme.dpToPx(this, 80);
		params.dimAmount = 0.9F;
		mSaveDialog.getWindow().setAttributes(params);

		RelativeLayout newSiteTip = (RelativeLayout) mSaveDialog.findViewById(R.id.newSiteTip);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			newSiteTip.setVisibility(View.GONE);
		} else {
			if (ThumbnailRetriever.getInstance().isThumbnailsImagesFromDefault(bid)) {
				newSiteTip.setVisibility(View.GONE);
			} else {
				newSiteTip.setVisibility(View.VISIBLE);
			}
		}
		mSaveDialog.show();
	}

	/**
	 * Non-cancelable dialog where the user names the taplet, previews and crops its thumbnail, and
	 * saves or goes back to recording. The setters must be called before show(), because onCreate
	 * reads them.
	 */
	public class SaveTapletDialog extends Dialog {
		private static final int MAX_TAPLET_LENGTH = 20;

		private CustomEditText mTapletNameEditText;
		private OffsetTextView mTapletURLText;
		private String mInitialText;
		private String mUrl;

		private long tapletId;
		private ImageView mThumbnailToCrop;

		public SaveTapletDialog(Context context) {
			super(context);
		}

		public SaveTapletDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.createTapleSaveView();

		}

		public void createTapleSaveView() {
			OffsetTextView title = (OffsetTextView) findViewById(R.id.save_taplet_dialog_title);

			title.setTypeface(UITheme.getLightFont(getContext()));

			mTapletNameEditText = (CustomEditText) findViewById(R.id.save_taplet_name_edit);
			mTapletNameEditText.setMaxLines(1);

			// Example: "My Bank Account Online Login" has 28 characters and its first space at or
			// after index 20 is at 22, so it becomes "My Bank Account Online". With no such space,
			// the first 20 characters are kept.
			if (mInitialText != null && mInitialText.length() > MAX_TAPLET_LENGTH)
			{
				// Shorten long titles, preferably at a word boundary
				int spaceIndex = mInitialText.indexOf(" ", MAX_TAPLET_LENGTH);
				if (spaceIndex > 0)
				{
					mInitialText = mInitialText.substring(0, spaceIndex);
				}
				else
				{
					mInitialText = mInitialText.substring(0, MAX_TAPLET_LENGTH);
				}
			}
			mTapletNameEditText.setText(mInitialText);
			mTapletNameEditText.setSingleLine(true);
			mTapletNameEditText.setTypeface(UITheme
					.getLightFont(getContext()));
			mTapletNameEditText
					.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
						@Override
						public void onClick(CustomEditText.DrawableClickListener.DrawablePosition target,
								CustomEditText editText) {
							// Tapping the right-hand drawable clears the name field.
							switch (target) {
							case RIGHT: {
								editText.setText("");
								break;
							}
							default:
								break;
							}
						}

					});

			mThumbnailToCrop = (ImageView) findViewById(R.id.save_thumbnail_to_crop);

			mThumbnailToCrop.setClickable(true);

			FrameLayout frameLayoutThumb = (FrameLayout) findViewById(R.id.save_dialog_thumbnail);
			RelativeLayout simulatedDialog = (RelativeLayout) RecorderActivity.this
					.getLayoutInflater().inflate(
							R.layout.small_progress_dialog, null);
			frameLayoutThumb.addView(simulatedDialog);

			// The spinner overlay stays until the background task finds a thumbnail and hides it.
			RetrieveCheckTask retrieve = new RetrieveCheckTask(tapletId, mUrl,
					getContext(), mThumbnailToCrop, simulatedDialog);
			retrieve.execute();

			int sdk = android.os.Build.VERSION.SDK_INT;
			RelativeLayout newSiteTip = (RelativeLayout) findViewById(R.id.newSiteTip);
			if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				if (ThumbnailRetriever.getInstance()
						.isThumbnailsImagesFromDefault(tapletId)) {
					newSiteTip.setVisibility(View.GONE);
				} else {
					newSiteTip.setVisibility(View.VISIBLE);
				}
			}

			// Opening the crop editor blocks recording while editing, shows the top bar, closes
			// this dialog and puts an EditThumbnailFragment with the current taplet into
			// R.id.main. closeEditThumbnailFragment reverses this.
			mThumbnailToCrop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ImageView navBarOnTop = (ImageView) getRecorderActivity()
							.findViewById(R.id.navBarOnTop);
					navBarOnTop.setVisibility(View.VISIBLE);
					dontLoadAnything = true;
					RelativeLayout buttonsNavBarOnTop = (RelativeLayout) getRecorderActivity()
							.findViewById(
									R.id.buttons_thumbnails_edit_on_record_top);
					buttonsNavBarOnTop.setVisibility(View.VISIBLE);
					SaveTapletDialog.this.cancel();
					FragmentManager fragmentManager = getSupportFragmentManager();
					android.support.v4.app.FragmentTransaction tx = fragmentManager
							.beginTransaction();
					mEditThumbnailFragment = new EditThumbnailFragment();
					mEditThumbnailFragment.setTapletData(createTapletData(mInitialText));
					tx.replace(R.id.main, mEditThumbnailFragment,
							"EditThumbnailFragment").commitAllowingStateLoss();
				}
			});

			mTapletURLText = (OffsetTextView) findViewById(R.id.save_taplet_url);
			mTapletURLText.setText(mUrl);
			mTapletURLText.setTypeface(UITheme.getLightFont(getContext()));

			Button cancelButton = (Button) findViewById(R.id.save_taplet_cancel_button);
			cancelButton.setTypeface(UITheme.getLightFont(getContext()));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Going back to recording turns the stop button on again, after its click
					// handler disabled it.
					SaveTapletDialog.this.cancel();
					RelativeLayout stopRecording = (RelativeLayout) RecorderActivity.this
							.findViewById(R.id.recordingPosition);
					stopRecording.setEnabled(true);
				}
			});

			Button saveButton = (Button) findViewById(R.id.save_taplet_save_button);
			saveButton.setTypeface(UITheme.getMediumFont(getContext()));
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RecorderActivity recorderActivity = getRecorderActivity();
					if (recorderActivity != null) {
						recorderActivity
								.executeSaveTapletData(mTapletNameEditText
										.getText().toString());
					}
				}
			});
		}

		public CustomEditText getTapletNameEditText() {
			return mTapletNameEditText;
		}

		public String getInitialText() {
			return mInitialText;
		}

		public void setInitialText(String mInitialText) {
			this.mInitialText = mInitialText;
		}

		public long getTapletId() {
			return tapletId;
		}

		public void setTapletId(long tapletId) {
			this.tapletId = tapletId;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setUrl(String url) {
			this.mUrl = url;
		}

		/**
		 * Unwraps one ContextWrapper layer to find the RecorderActivity. It returns null
		 * otherwise, and the save click then does nothing.
		 */
		private RecorderActivity getRecorderActivity() {
			RecorderActivity recorderActivity = null;
			Context parentActivity = getContext();
			if (parentActivity instanceof ContextWrapper) {
				Context activity = ((ContextWrapper) parentActivity)
						.getBaseContext();
				if (activity instanceof RecorderActivity) {
					recorderActivity = (RecorderActivity) activity;
				}
			}
			return recorderActivity;
		}
	}

	/**
	 * Small top-right tip bubble. setInitialText must be called before show(), because
	 * createTipView reads it in onCreate.
	 */
	public class TipDialog extends Dialog {
		private CustomEditText mTapletNameEditText;
		private String mInitialText;

		public TipDialog(Context context) {
			super(context);
		}

		public TipDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.createTipView();

		}

		public void createTipView() {
			OffsetTextView title = (OffsetTextView) findViewById(R.id.tip_dialog_title);

			title.setTypeface(UITheme.getLightFont(getContext()));
			title.setText(getInitialText());
		}

		public String getInitialText() {
			return mInitialText;
		}

		public void setInitialText(String mInitialText) {
			this.mInitialText = mInitialText;
		}

	}

	/**
	 * Polls for the thumbnail up to five times on a background thread, sleeping 5 s after each
	 * miss, so it takes at most 25 s. The first bitmap found is posted to the UI thread and the
	 * spinner is hidden.
	 */
	public class RetrieveCheckTask extends AsyncTask<Void, Void, Boolean> {

		private long mTapletId;
		private String mUrl;
		private Context mContext;
		private ImageView mThumbnailToCrop;
		private ViewGroup spinner;

		public RetrieveCheckTask(long tapletId, String url, Context context,
				ImageView thumbnailToCrop, ViewGroup spinner) {
			this.mTapletId = tapletId;
			this.mUrl = url;
			this.mContext = context;
			this.mThumbnailToCrop = thumbnailToCrop;
			this.spinner = spinner;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			int count = 0;
			boolean found = false;
			while (!found && count < 5) {
				final Bitmap croppedBitmap = ThumbnailRetriever.getInstance()
						.getThumbnail(mTapletId, mUrl, mContext);
				if (croppedBitmap != null) {
					found = true;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mThumbnailToCrop.setImageBitmap(croppedBitmap);
							spinner.setVisibility(View.GONE);
						}

					});

				} else {
					count++;
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			return null;
		}

	}

	/**
	 * Sets up a stripe that slides 64 px left in 300 ms and restarts forever, which gives a
	 * moving-stripes effect, then starts it. The first run shows either a short A/B tip, a long
	 * popup or the first-time tip. Later runs show the short getting-ready tip for 2 s.
	 */
	private void initAndStartAnimation() {

		mAnimation = new TranslateAnimation(0, -64, 0, 0);
		mAnimation.setDuration(300);
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setRepeatMode(Animation.RESTART);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setFillAfter(true);
		mAnimation.setFillBefore(false);
		restartTopBarAnimation();

		if (!PreferencesManager.wasGettingReadyToRecordLongShown(this)) {

			if (ABTesting.isNewRecordingTipEnabled(this)) {
				if (ABTesting.isA(this, ABTesting.IS_A_NEW_RECORDING_TIP)) {

					Tracker.trackEventWithCategory(this,
							"New Recording Tip with AB",
							"Short bubble tip shown", null, -1L);

					createTipDialog(
							getString(R.string.recordingPopupShortTip), 2);
				} else {
					Tracker.trackEventWithCategory(this,
							"New Recording Tip with AB",
							"Long popup tip shown", null, -1L);

					// Suppresses the next "recording" tip once, since the long popup already
					// explains recording.
					mPreventRecordingTip = true;

					showPopupExplanation();
				}
			} else {
				createTipDialog(
						getString(R.string.recordingTipGettingReadyFirstTime),
						2);
			}
			PreferencesManager.gettingReadyToRecordLongDidShow(this);
		} else {
			createTipDialog(getString(R.string.recordingTipGettingReady), 2);
		}

	}

	public void continueRecording(final String newUrl) {
	
		// Masks the WebView again and restarts the stripes while the next page loads, until
		// hideLoadingMessage reverses both.
		setMaskWebView();
		restartTopBarAnimation();

	}

	public void setMaskWebView() {
		Button mask = (Button) findViewById(R.id.maskRecordWebView);
		mask.setVisibility(View.VISIBLE);
	}

	public void restartTopBarAnimation() {
		ImageView loadingAnimationImage = (ImageView) findViewById(R.id.stripesAnimationActionBarContent);
		loadingAnimationImage.setVisibility(View.VISIBLE);
		ImageView fillActionBarContentAfterAnimation = (ImageView) findViewById(R.id.fillActionBarContentAfterAnimation);
		fillActionBarContentAfterAnimation.setVisibility(View.GONE);
		loadingAnimationImage.startAnimation(mAnimation);
	}

	/**
	 * Shows the tip at the top right, 1 dp and 45 dp in from the edges, and closes it after sec
	 * seconds. For example, 2 gives 2000 ms. The field always holds the newest tip, so the delayed
	 * close and onPause act on it.
	 */
	private void createTipDialog(final String title, final int sec) {
		mTipDialog = new TipDialog(this, R.style.SaveTapleDialog1);

		mTipDialog.setInitialText(title);
		mTipDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mTipDialog.setContentView(R.layout.record_dialog_layout);
		mTipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		mTipDialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams wmlp = mTipDialog.getWindow().getAttributes();
		wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
		wmlp.x = UITheme.dpToPx(this, 1);
		wmlp.y = UITheme.dpToPx(this, 45);
		wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mTipDialog.cancel();
				mTipDialog.dismiss();
			}
		}, sec * 1000);
		mTipDialog.show();
	}

	/**
	 * Swaps the stripes for the filled bar and closes any tip. On the first stop in this activity
	 * it may show the "recording" tip and bumps the stored count. The flag is then cleared, so
	 * later loads skip this.
	 */
	private void stopAnimation() {
		if (mAnimation != null) {
			mAnimation.cancel();
		}
		ImageView loadingAnimationImage = (ImageView) findViewById(R.id.stripesAnimationActionBarContent);
		loadingAnimationImage.setVisibility(View.GONE);
		loadingAnimationImage.invalidate();
		ImageView fillActionBarContentAfterAnimation = (ImageView) findViewById(R.id.fillActionBarContentAfterAnimation);
		fillActionBarContentAfterAnimation.setVisibility(View.VISIBLE);
		if (mTipDialog != null) {
			mTipDialog.cancel();
		}

		if (mFirstTimeRecordingIsEnabled) {
			if (!mPreventRecordingTip) 
			{
				createTipDialog(getString(R.string.recordingTipRecording), 2);
			}
			
			mPreventRecordingTip = false;
			PreferencesManager.incrementShowRecordingTipCount(this);
		}
		mFirstTimeRecordingIsEnabled = false;
	}

	private void showPopupExplanation() {
		final PopupDialog popupDialog = new PopupDialog(this,
				R.style.PopupCustomDialog);
		popupDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		popupDialog.show();

	}

	/**
	 * Plays two scale animations pivoting on the button centre, 1 to 0.8 over 300 ms and 0.8 to
	 * 1.75 over 400 ms. A set without start offsets runs them together.
	 */
	private void recordButtonAnimation() {
		AnimationSet set = new AnimationSet(false);

		ScaleAnimation animation1 = new ScaleAnimation(1, 0.8F, 1, 0.8F,
				Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
				0.5F);
		final ImageView recordButton = (ImageView) findViewById(R.id.recordStopButton);
		animation1.setDuration(300);
		set.addAnimation(animation1);

		ScaleAnimation enlargeAnimation = new ScaleAnimation(0.8f, 1.75F,
				0.8f, 1.75F, Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.5F);
		enlargeAnimation.setDuration(400);
		set.addAnimation(enlargeAnimation);

		ScaleAnimation shrinkAnimation = new ScaleAnimation(1.75F, 1f, 1.75F,
				1f, Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.5F);
		shrinkAnimation.setStartOffset(2000);
		shrinkAnimation.setDuration(300);

		recordButton.startAnimation(set);
	}

	/**
	 * Delayed check after a click with unchanged form data. It stores a step only if it is still
	 * the pending check, no page load is awaited and there has been no activity for more than 1 s.
	 * The finally block frees the slot for the next click.
	 */
	private class UserClickActionCallback implements Runnable {

		@Override
		public void run() {
			if (currentUserClickAction == this) {
				try {
					if (!waitingForFinishLoad
							&& (System.currentTimeMillis()
									- lastActivityTimestamp > 1000)) {
						initLastActivityTimestamp();
						storeRequest(null, mainWebView, false);
					}

				} finally {
					currentUserClickAction = null;
				}
			}
		}

	}

	/**
	 * Marks the last step as a failed security question, but only when it is one, so that
	 * checkSecurityQuestion turns the page check on again.
	 */
	public void setLoginFailure() {
		int numOfRecordedRequests = recordedRequests.size();

		RequestData prevRequestData = recordedRequests
				.get(numOfRecordedRequests - 1);

		if (prevRequestData.isSecurityQuestion()) {
			String host = URLUtils.getHost(rootURLString);
			Tracker.trackEventWithCategory(this, "login-failure",
					"during record (security question)", host, 0);
			loginFailureIndex = numOfRecordedRequests - 1;
		}

	}

	public void scriptFinishedLoading() {
		checkSecurityQuestion();
	}

	/**
	 * Fades in the "Go" tip on the UI thread. Touching the tip fades it out again, as set up in
	 * onCreate.
	 */
	public void showKeyboardDoneClickedMessage() {
		runOnUiThread(new Runnable() {
			public void run() {
			    final View goTipView = findViewById(R.id.goClickMessage);
			    goTipView.setVisibility(View.VISIBLE);
	        	Animation animationFadeIn = AnimationUtils.loadAnimation(RecorderActivity.this,
	        			R.anim.fadein);
		        goTipView.startAnimation(animationFadeIn);

				
			}

		});
	}
	
	@Override
	protected void onDestroy() {
		Tracker.stopTrackActivity(this);
		super.onDestroy();
	}
	
	@Override
	protected void onStopAppImpl() {
		lockPassScreen();
	}

}
