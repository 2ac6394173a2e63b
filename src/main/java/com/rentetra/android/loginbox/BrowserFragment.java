/*
 * Replays a stored list of recorded web requests inside a WebView, one request at a time, and then
 * leaves the page to plain browsing. onCreateView builds the WebView, toolbar and loading overlay
 * and calls submitRequest for the first request. BrowserWebViewClient page events, result strings
 * passed to onSubmitReseult, and PageReadyCallBackManager timers that fire callbackWakeup all
 * update shared state: currentRequestIndex, currentRequestState, the activity and submit
 * timestamps, and the failure counters. checkDoneLoading reads that state on each wakeup and
 * decides whether to wait, submit the next request, report failure or hide the overlay. Replay
 * halts for good once dontLoadAnything or isFailed is set.
 */
package com.rentetra.android.loginbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rentetra.android.loginbox.browser.PageReadyCallBackListener;
import com.rentetra.android.loginbox.browser.PageReadyCallBackManager;
import com.rentetra.android.loginbox.browser.PlayerJavaScriptHandler;
import com.rentetra.android.loginbox.browser.ReadyJavaScriptHandler;
import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.db.RequestData;
import com.rentetra.android.loginbox.db.TapletData;
import com.rentetra.android.loginbox.js.JSInterface;
import com.rentetra.android.loginbox.ui.AbstractFragment;
import com.rentetra.android.loginbox.ui.OffsetTextView;
import com.rentetra.android.loginbox.util.BookmarkHistoryRetriever;
import com.rentetra.android.loginbox.util.DebugUtils;
import com.rentetra.android.loginbox.util.FileUtil;
import com.rentetra.android.loginbox.util.PreferencesManager;
import com.rentetra.android.loginbox.util.ResourceUtils;
import com.rentetra.android.loginbox.util.SendExRunnable;
import com.rentetra.android.loginbox.util.Tracker;
import com.rentetra.android.loginbox.util.UITheme;
import com.rentetra.android.loginbox.util.URLUtils;
import com.rentetra.android.loginbox.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrowserFragment extends AbstractFragment implements
		PageReadyCallBackListener {

	/**
	 * Number of failed submit rounds allowed before isFailed is set and the oops dialog shows.
	 * onSubmitReseult uses it when results keep failing. checkDoneLoading also uses it, but only
	 * after more than five analyzer injections for one request and at least 10 s since the last
	 * successful submit.
	 */
	private static final int SUBMIT_FAILURE_THRESHOLD = 3;

	private static final String OOPS_GA_CATEGORY = "Opps (play)";

	/**
	 * Recorded URLs with this prefix, or JS_ACTION_USER_CLICKED, are actions rather than page
	 * loads; checkDoneLoading hides the overlay at once after such a request instead of waiting
	 * for a navigation.
	 */
	public static final String XML_HTTP_REQUEST_PREFIX = "tapin-action:XMLHttpRequest";

	public static final String JS_ACTION_USER_CLICKED = "tapin-action:userClicked";

	public static final String BROWSER_GA_CATEGORY = "Browser Action";

	public static final String TAPLET_DATA_PARAM = "tapletData";

	public static final String TAG = "LoginBox_Browser";

	/**
	 * isStillLoading waits this long after the last activity while no activity timestamp has been
	 * recorded yet; once lastActivityTimestamp is above zero, the shorter 500 ms window below
	 * applies.
	 */
	private static final long TIME_TO_WAIT_DURING_LOAD = 2000;

	private static final long TIME_TO_WAIT_DURING_LOAD_SHORT = 500L;

	/**
	 * States of the request in flight, advanced in order: afterSubmit sets SUBMITED,
	 * shouldOverrideUrlLoading moves SUBMITED to SHOULD_START_LOAD, onPageStarted moves either of
	 * those to DID_START_LOAD, and onPageFinished moves DID_START_LOAD to FINISHED_LOAD. An unset
	 * int field starts at 0, which is STATE_SUBMITED.
	 */
	private static final int STATE_SUBMITED = 0;

	private static final int STATE_SHOULD_START_LOAD = 1;

	private static final int STATE_DID_START_LOAD = 2;

	private static final int STATE_FINISHED_LOAD = 3;

	private static final String FEEDBACK_LOGINBOX_APP_COM = "feedback@mail.example";

	private FrameLayout frameLayoutMain = null;

	private TapINWebview myWebView;

	private TapletData tapletData;

	private RelativeLayout simulatedDialog;

	private PlayerJavaScriptHandler playerJavaScriptHandler;

	private ReadyJavaScriptHandler readyJavaScriptHandler;

	/**
	 * Index of the next request to submit. afterSubmit advances it, and hasMoreRequestsToSubmit
	 * may jump it to the list size to end replay early; several lookups read index - 1 as the
	 * request just sent.
	 */
	private int currentRequestIndex;

	private boolean isSubmitFailure;

	private boolean isPartialSubmit;

	private boolean atLeastOneRequestLoaded;

	/**
	 * Pages currently loading: raised in onPageStarted, lowered in onPageFinished and clamped at
	 * zero, so an unmatched finish cannot drive it negative.
	 */
	private int currentActiveRequestCount;

	/**
	 * Set by onPageFinished once no requests remain, so the next checkDoneLoading hides the
	 * overlay before testing any other branch.
	 */
	private boolean hideLoadingMessageWhenDone;

	private ImageButton actionButton;

	private ImageButton refreshButton;

	private Button maskButton;
	/**
	 * Failed submit rounds for the current request; onSubmitReseult sets it to 1 on the first
	 * failing result and raises it on each later one.
	 */
	private int submitFailureCounter;

	private boolean ignoreBadCertificate;

	private boolean isFailed;

	private ImageButton backButton;

	private ImageButton forwardButton;
	
	private HtmlOutJavaScriptInterface javaInterface;

	String currentPageURL;

	private int backCounter;

	private Map<String, String> redirectedURLs;

	private ActionsDialog mDialogActions;

	/**
	 * Set only when onSubmitReseult receives "submitted"; submitRequest throttles against it and
	 * checkDoneLoading measures its final waits from it.
	 */
	private long lastSubmitTime;
	private long lastSubmitResult;
	private long lastFinishedLoadTime;

	/**
	 * One of the STATE_ constants; submitRequest refuses to submit while it is SHOULD_START_LOAD
	 * or DID_START_LOAD, because a page from the previous request is still coming in.
	 */
	private int currentRequestState;

	/**
	 * Set by onStop, onBackTaplet and onTapletsMenuClick. submitRequest, submitRequestWithDelay,
	 * checkDoneLoading and onPageFinished stop driving replay while it is true, and nothing in
	 * this class clears it.
	 */
	private boolean dontLoadAnything;

	/**
	 * When true and no page is loading, checkDoneLoading waits 1000 ms instead of 2000 ms before
	 * the next submit, and marks the load finished if one had started.
	 */
	private boolean lastSubmitWasInsideAnchor;

	private PageReadyCallBackManager pageReadyCallBackManager = new PageReadyCallBackManager();

	/**
	 * Holds delayed submits from submitRequestWithDelay; submitRequest cancels any pending one
	 * before it submits, so an older delayed call cannot fire after a newer submit.
	 */
	private CancelableHandler submitRequestHandler = new CancelableHandler();

	private boolean inShowOopsMessage = false;

	/**
	 * Turned on by hideLoadingIndicator; shouldOverrideUrlLoading enables the back and forward
	 * buttons only in this mode, so the user cannot navigate during replay.
	 */
	private boolean plainBrowserMode = false;

	/**
	 * Counts analyzer script injections since the last afterSubmit; once it exceeds 5,
	 * checkDoneLoading starts counting failures for the request.
	 */
	private int submitCounter = 0;

	boolean captureDebuggingData;

	/**
	 * HTML strings delivered through the HTMLOUT interface; onPageFinished empties it on every
	 * finished page, and sendSiteReportViaEmail attaches what remains.
	 */
	private List<String> debuggingData = new ArrayList<String>();

	/**
	 * Slides the top bar stripes 32 px left; createTopToolBarAnimation makes it repeat without end
	 * (a repeat count of -1) until stopTopBarAnimation cancels it.
	 */
	TranslateAnimation mAnimation = new TranslateAnimation(0, -32, 0, 0);

	public TapletData getTapletData() {
		return this.tapletData;
	}

	public void setTapletData(TapletData tapletData) {
		this.tapletData = tapletData;
	}

	/**
	 * Builds the WebView and its JavaScript bridges before calling submitRequest, because the
	 * first submit loads into myWebView directly. With no taplet or an empty request list it
	 * returns a bare LinearLayout and starts nothing. A site counts as new while its play counter
	 * is below 3, which is the same threshold showOopsMessage uses for new-site text.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		//check if we want to save debugging data
		this.captureDebuggingData = PreferencesManager.isDebuggingModeOn(getActivity())
				|| (tapletData != null && BookmarkHistoryRetriever
						.getInstance().getCounter(getActivity(),
								tapletData.getTid()) < 3);

		Tracker.trackFragment(this);
		myWebView = new TapINWebview(getActivity());
		playerJavaScriptHandler = new PlayerJavaScriptHandler(this);
		myWebView.addJavascriptInterface(playerJavaScriptHandler,
				"MYGO_playerHandler");

		readyJavaScriptHandler = new ReadyJavaScriptHandler(getActivity());
		myWebView.addJavascriptInterface(readyJavaScriptHandler,
				"MYGO_readyHandler");
		
		// exposes the page HTML so it can be collected as debugging data
		if (captureDebuggingData){
			javaInterface = new HtmlOutJavaScriptInterface();
			myWebView.addJavascriptInterface(javaInterface, "HTMLOUT");
		}

		myWebView.setWebViewClient(new BrowserWebViewClient(this));

		// Flags and indexes reset on each view creation so a recreated view replays from the first
		// request.
		isSubmitFailure = false;
		isPartialSubmit = false;
		hideLoadingMessageWhenDone = false;

		waitForRecordRequestToLoad = false;

		currentRequestIndex = 0;
		currentActiveRequestCount = 0;

		if (redirectedURLs == null) {
			redirectedURLs = new HashMap<String, String>();
		}

		// Runs before submitRequest so the replay starts without saved HTTP auth credentials, form
		// data or cookies from earlier sessions.
		deleteWebviewPreviousCache();

		Tracker.trackView(getActivity(), "Browse site");

		ViewGroup frameLayoutMain;
		if (tapletData == null
				|| tapletData.getRequests() == null
				|| tapletData.getRequests().size() == 0) {
			// nothing to play - just return an empty view so the app doesn't crash.
			frameLayoutMain = new LinearLayout(getActivity());
		} else {
			// Only the first request's host is read here, for tracking; the actual load goes
			// through submitRequest.
			RequestData loginRequestData = tapletData.getRequests().get(
					currentRequestIndex);
			String host = URLUtils.getHost(loginRequestData.getUrl());
			Tracker.trackEventWithCategory(getActivity(), "Play site", "Play",
					host, 0);

			Tracker.incrementEntryCounter(getActivity());

			// loading url from TapletData instead of loginRequestData.url
			submitRequest();

			this.frameLayoutMain = new FrameLayout(getActivity());
			RelativeLayout relative = new RelativeLayout(getActivity());

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			relative.addView(myWebView, params);

			final int bottomToolBarHeight = UITheme.dpToPx(getActivity(), 44);

			RelativeLayout.LayoutParams bottomToolbarParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					bottomToolBarHeight);
			bottomToolbarParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			LinearLayout bottomToolbar = createBottomToolbar();
			relative.addView(bottomToolbar, bottomToolbarParam);
			
			createTopToolBarAnimation();
			
			this.frameLayoutMain.addView(relative);
	
			// Transparent button laid over the WebView that takes touches while replay runs;
			// hideLoadingIndicator removes it.
			maskButton = new Button(getActivity());
			maskButton.setLayoutParams(new RelativeLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
			maskButton.setBackgroundResource(android.R.color.transparent);
			this.frameLayoutMain.addView(maskButton);

			simulatedDialog = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.progress_dialog, null);

			
			this.frameLayoutMain.addView(simulatedDialog);
			// Shrinks the mask to the overlay height minus the toolbar so the toolbar stays
			// touchable, for example 800 px minus 44 dp at density 2 (88 px) gives 712 px. A
			// height of 0, before the first layout, is skipped.
			this.frameLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int webViewHeight = simulatedDialog.getHeight();
							if (webViewHeight != 0) {
								ViewGroup.LayoutParams lp = maskButton.getLayoutParams();
								lp.height = webViewHeight - bottomToolBarHeight;
							}
						}
					});
			frameLayoutMain = this.frameLayoutMain;
		}
		return frameLayoutMain;
	}

	/**
	 * Clears saved HTTP auth usernames and passwords, stored form data and all cookies through the
	 * platform WebView and cookie singletons.
	 */
	private void deleteWebviewPreviousCache() {
		// delete history for basic http auth user name and password to not
		// interfere with Chase.
		WebViewDatabase.getInstance(getActivity())
				.clearHttpAuthUsernamePassword();

		WebViewDatabase.getInstance(getActivity()).clearFormData();

		CookieSyncManager.createInstance(getActivity());

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * Starts the looping stripe animation on a view in the hosting activity's layout and hides the
	 * cover image; stopTopBarAnimation reverses both, so that view must exist in the activity.
	 */
	private void createTopToolBarAnimation() {
		mAnimation.setDuration(1000);
		mAnimation.setRepeatCount(-1);
		mAnimation.setRepeatMode(Animation.RESTART);
		mAnimation.setFillAfter(false);
		mAnimation.setFillBefore(false);
		mAnimation.setInterpolator(new LinearInterpolator());
		ImageView loadingAnimation = (ImageView) getActivity().findViewById(
	            R.id.stripesMainAnimationActionBarContent);
		loadingAnimation.setVisibility(View.VISIBLE);
		loadingAnimation.startAnimation(mAnimation);
		setVisibilityOfAnimatiorBarWithCover(getActivity(), false);
	}

	/**
	 * Four buttons with equal weight 80 share the bar evenly. Back and forward start disabled and
	 * are enabled only in plain browser mode by shouldOverrideUrlLoading.
	 */
	private LinearLayout createBottomToolbar() {
		LinearLayout bottomToolbar = new LinearLayout(getActivity());
		bottomToolbar.setBackgroundResource(R.drawable.tabbar);
		bottomToolbar.setAlpha(255);
		bottomToolbar.setOrientation(LinearLayout.HORIZONTAL);
		backButton = new ImageButton(getActivity());
		backButton.setImageResource(R.drawable.browser_back_button_states);
		backButton.setAdjustViewBounds(true);
		backButton.setBackgroundColor(0xffffffff);
		backButton.setEnabled(false);
		bottomToolbar.addView(backButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 80));

		forwardButton = new ImageButton(getActivity());
		forwardButton.setImageResource(R.drawable.browser_forward_button_states);
		forwardButton.setAdjustViewBounds(true);
		forwardButton.setBackgroundColor(0xffffffff);
		forwardButton.setEnabled(false);
		bottomToolbar.addView(forwardButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 80));
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				myWebView.goForward();
				backCounter++;
			}
		});

		// Going back always leaves a page to go forward to, so forward is enabled without asking
		// the WebView.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				myWebView.goBack();
				backCounter--;
				forwardButton.setEnabled(true);
			}
		});

		actionButton = new ImageButton(getActivity());
		actionButton.setImageResource(R.drawable.action);
		actionButton.setAdjustViewBounds(true);
		actionButton.setBackgroundColor(0xffffffff);
		actionButton.setEnabled(false);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showActionBrowser(view);
			}
		});

		bottomToolbar.addView(actionButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 80));

		refreshButton = new ImageButton(getActivity());
		refreshButton.setImageResource(R.drawable.refresh);
		refreshButton.setAdjustViewBounds(true);
		refreshButton.setBackgroundColor(0xffffffff);
		// Needs refreshButton and actionButton both assigned, since onStopLoadingPages
		// dereferences both.
		onStopLoadingPages();
		bottomToolbar.addView(refreshButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 80));
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				myWebView.reload();
			}
		});
		return bottomToolbar;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			Tracker.trackEventWithCategory(getActivity(), BROWSER_GA_CATEGORY,
					"close", "closeButton", 0);
			NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(),
					TapletMainListActivity.class));
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Only blocks further loading; the fragment stays on screen.
	 */
	public void onBackTaplet() {
		dontLoadAnything = true;
	}

	public void onTapletsMenuClick() {
		dontLoadAnything = true;
		getActivity().finish();
	}

	public void onRecordClick() {
	}

	public void onStopRecordClick() {
	}

	/**
	 * Returns true while currentRequestIndex is below the request count. For a host ending in the
	 * suffix checked here, past index 1, it ends replay early when the previous request carried
	 * both a password and a text value and the next carries no password, by jumping the index to
	 * the list size. Example: 5 requests at index 3 give index 5 and false. Callers therefore must
	 * not assume the index is unchanged after calling it.
	 */
	private boolean hasMoreRequestsToSubmit() {
		boolean hasMore = false;
		if (tapletData != null) {
			String host = getHost();
			if (currentRequestIndex > 1
					&& currentRequestIndex < tapletData.getRequests().size()
					&& host != null && host.endsWith("chase.com")) {

				RequestData prevRequestData = tapletData.getRequests().get(
						currentRequestIndex - 1);

				RequestData nextRequestData = tapletData.getRequests().get(
						currentRequestIndex);

				Log.d(TAG, prevRequestData.getHasPasswordValue() + " "
						+ prevRequestData.getHasTextValue() + "  "
						+ (!nextRequestData.getHasPasswordValue()));
				if (prevRequestData.getHasPasswordValue()
						&& prevRequestData.getHasTextValue()
						&& !nextRequestData.getHasPasswordValue()) {
					Tracker.trackEventWithCategory(
							getActivity(),
							"Chase",
							"stop after login",
							"step " + currentRequestIndex + " of "
									+ Long.toString(tapletData.getRequests()
											.size()), 0);
					currentRequestIndex = tapletData.getRequests().size();
					return hasMore;
				}
			}

			if (currentRequestIndex + 1 <= tapletData.getRequests().size()) {
				hasMore = true;
			}
		}
		return hasMore;
	}

	/**
	 * Reports loading only while the next form is not ready and the last activity is recent.
	 * Example: not ready and 300 ms since activity gives 300 < 500, so still loading; at 700 ms it
	 * returns false and replay goes on even though the form is not ready.
	 */
	public boolean isStillLoading() {
		boolean loading = false;
		boolean isready = isNextFormReadyForRequest(myWebView);
		Log.d(TAG, "isStillLoading isNextFormReadyForRequest=" + isready);
		if (!isready) {
			double timeToWaitSinceLastAction = lastActivityTimestamp > 0 ? TIME_TO_WAIT_DURING_LOAD_SHORT
					: TIME_TO_WAIT_DURING_LOAD;

			if (System.currentTimeMillis() - lastActivityTimestamp < timeToWaitSinceLastAction) {
				loading = true;
			}
		}
		return loading;
	}

	/**
	 * Returns true without checking when there is no activity or taplet, or when the next request
	 * has no form data. With form data it returns true only if readyJavaScriptHandler already
	 * reports the form ready. Otherwise it loads the "ready" script and queues android_isReady
	 * with that form data, so the answer arrives asynchronously and is read on a later call. With
	 * no requests left it returns false.
	 */
	private boolean isNextFormReadyForRequest(final WebView webView) {
		boolean ready = true;
		if (getActivity() != null && tapletData != null) {
			if (hasMoreRequestsToSubmit()) {
				final RequestData nextRequestData = tapletData.getRequests()
						.get(currentRequestIndex);
				if (nextRequestData.getFormData() != null
						&& nextRequestData.getFormData().length() > 0) {
					// Creating and registering the handler here lets a later call read its
					// isFormReady answer.
					if (readyJavaScriptHandler == null) {
						readyJavaScriptHandler = new ReadyJavaScriptHandler(
								getActivity());
						webView.addJavascriptInterface(readyJavaScriptHandler,
								"MYGO_readyHandler");
						ResourceUtils.loadWebviewResource(webView, "ready",
								getActivity().getAssets());
					} else {
						if (readyJavaScriptHandler.isFormReady()) {
							Log.d(TAG, "formReady=true");
							return ready;
						}

					}
					ResourceUtils.loadWebviewResource(webView, "ready",
							getActivity().getAssets());

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ResourceUtils
									.loadJavaScriptOnWebView(
											"javascript:if (typeof MYGO_PAGE_READY != 'undefined') MYGO_PAGE_READY.android_isReady("
													+ nextRequestData
															.getFormData()
													+ ")", webView);
						}
					});
				} else {
					return ready;
				}
			}

			Log.d(TAG, "formReady=false");
			ready = false;
		}

		return ready;
	}

	/**
	 * Central decision run from each timer wakeup; the branches are tested in order, so an earlier
	 * condition takes precedence over every later one.
	 */
	void checkDoneLoading() {
		if (dontLoadAnything || isFailed) {
			return;
		}
		if (hideLoadingMessageWhenDone) {
			hideLoadingIndicator();
		} else if (isStillLoading()) {
			// The next form is not ready yet, so check again just after the long wait window (2100
			// ms).
			this.pageReadyCallBackManager.createWithTimer(
					TIME_TO_WAIT_DURING_LOAD + 100, BrowserFragment.this);
		} else if (isPartialSubmit) {
			// A partial click did not advance currentRequestIndex, so this re-submits the same
			// request after 200 ms.
			submitRequestWithDelay(200);
		} else if (hasMoreRequestsToSubmit()) {
			// Example: with submitCounter at 6, submitFailureCounter at 3 and the last successful
			// submit 12 s ago, replay fails and the oops dialog shows; with only 8 s elapsed, the
			// counter rises and the submit is retried.
			if (submitCounter > 5) {
				if (submitFailureCounter >= SUBMIT_FAILURE_THRESHOLD
						&& System.currentTimeMillis() - lastSubmitTime >= 10000) {
					isFailed = true;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showOopsMessage();
						}
					});
					return;
				} else {
					Log.d(TAG, "submitFailureCounter++: " + submitFailureCounter);
					submitFailureCounter++;
				}
			}
			pageReadyCallBackManager.cancelAll();
			long delay = 2000;
			if (lastSubmitWasInsideAnchor
					&& currentActiveRequestCount == 0) {
				delay = 1000;
			}
			// A page from the previous request is still loading, so wait instead of submitting.
			// After an anchor submit the state is forced to FINISHED_LOAD so the next wakeup can
			// submit.
			if (currentRequestState == STATE_DID_START_LOAD || currentRequestState == STATE_SHOULD_START_LOAD){
				this.pageReadyCallBackManager.createWithTimer(
						delay + 100, BrowserFragment.this);
				//we came from anchor site and we already start loading. 
				if (lastSubmitWasInsideAnchor){
					currentRequestState = STATE_FINISHED_LOAD;	
				}
			}

			else {
				submitRequestWithDelay(delay); 
			}
		} else if (currentRequestIndex < tapletData
				.getRequests().size()) {
			RequestData currentRequestData = tapletData.getRequests().get(
					currentRequestIndex - 1);
			if (currentRequestData.getUrl() != null
					&& (currentRequestData.getUrl().startsWith(
							XML_HTTP_REQUEST_PREFIX) || currentRequestData
							.getUrl().startsWith(JS_ACTION_USER_CLICKED))) {
				hideLoadingIndicator();

			} else if (currentRequestIndex > 1) {

				if (currentActiveRequestCount > 0
						&& !this.atLeastOneRequestLoaded
						&& currentRequestState != STATE_FINISHED_LOAD
						&& System.currentTimeMillis() - lastActivityTimestamp < 10000) {

					this.pageReadyCallBackManager.createWithTimer(2000,
							BrowserFragment.this);
					Log.d(TAG, "wait 2s  more....");
				} else {
					hideLoadingIndicator();
				}
			} else {
				Log.d(TAG, "here here here");
			}
		} else if (currentActiveRequestCount == 0 && currentRequestState == STATE_SUBMITED) {
			long now = System.currentTimeMillis();
			if (now - lastSubmitTime < 1500) {
				this.pageReadyCallBackManager.createWithTimer(2000,
						BrowserFragment.this);
				Log.d(TAG, "wait 2s more....");
			} else {
				hideLoadingIndicator();
			}
		} else if ((new Date().getTime() - lastSubmitTime) < 3000) {
			this.pageReadyCallBackManager
					.createWithTimer(2000, BrowserFragment.this);
		} else {
			hideLoadingIndicator();
		}
	}

	/**
	 * Skipped once dontLoadAnything is set; a submit that is already queued still re-checks the
	 * flag inside submitRequest.
	 */
	private void submitRequestWithDelay(long delay) {
		if (!dontLoadAnything) {
			submitRequestHandler.postDelayedCancelable(new Runnable() {
				@Override
				public void run() {
					submitRequest();
				}
			}, delay);

		}
	}
	

	/**
	 * Switches to plain browser mode, then hides the mask and overlay on the UI thread, stops the
	 * bar animation and enables the action and refresh buttons.
	 */
	private void hideLoadingIndicator() {
		plainBrowserMode = true;
		if (simulatedDialog != null && simulatedDialog.getVisibility() == View.VISIBLE 
					&& getActivity() !=null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					maskButton.setVisibility(View.GONE);
					simulatedDialog.setVisibility(View.GONE);
				}
			});
		}
		// stop showing animation
		stopTopBarAnimation();

		onStopLoadingPages();
	}

	public void onStopLoadingPages() {
		refreshButton.setEnabled(true);
		actionButton.setEnabled(true);

	}

	private void stopTopBarAnimation() {
		if (mAnimation != null) {
			mAnimation.cancel();
		}
		setVisibilityOfAnimatiorBarWithCover(getActivity(), true);
	}
	
	/**
	 * Static so it can run with any activity. It posts to the UI thread; visible shows the cover
	 * image that replaces the stripes, and false hides it.
	 */
	public static void  setVisibilityOfAnimatiorBarWithCover(final Activity activity, final boolean visible){
		if (activity != null){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageView fillMainActionBarContentAfterAnimation = (ImageView) activity.findViewById(
				            R.id.fillMainActionBarContentAfterAnimation);
					if (visible) {
						fillMainActionBarContentAfterAnimation.setVisibility(View.VISIBLE);
					} else {
						fillMainActionBarContentAfterAnimation.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	/**
	 * Every PageReadyCallBackManager timer created with this fragment as listener arrives here.
	 */
	@Override
	public void callbackWakeup() {
		checkDoneLoading();
	}

	/**
	 * Handles the submit result string. "partialClick" rechecks in 700 ms so checkDoneLoading
	 * re-submits the same index. "recordSecurityQuestion:" followed by text asks for an answer.
	 * "clickedButtonMissing" posts the request's post string directly and advances. "submitted"
	 * records the time and advances. Any other result starts failure counting. Results are ignored
	 * once isFailed is set.
	 */
	public void onSubmitReseult(String submitResult) {
		this.lastSubmitResult = System.currentTimeMillis();
		if (!isFailed) {
			this.pageReadyCallBackManager.cancelAll();
			Log.d(TAG, "submitResult=" + submitResult);
			if (submitResult.equals("partialClick")) {
				isSubmitFailure = false;
				isPartialSubmit = true;
				this.pageReadyCallBackManager.createWithTimer(700,
						BrowserFragment.this);
			} else if (submitResult.startsWith("recordSecurityQuestion")) {
				String question = submitResult.substring("recordSecurityQuestion:"
						.length());
				showUnknownSecurityQuestion(question);
			} else {
				if (submitResult.equals("clickedButtonMissing")) {
					RequestData loginRequestData = tapletData.getRequests().get(
							currentRequestIndex);
					submitPOSTRequest(loginRequestData.getUrl(), loginRequestData);
					afterSubmit();
					this.pageReadyCallBackManager.createWithTimer(500,
							BrowserFragment.this);
				} else if (submitResult.equals("submitted") || isSubmitFailure) {
					// Reachable only while isSubmitFailure is true: the overlay is hidden, and the
					// request is still counted as sent by afterSubmit below.
					if (submitResult.equals("submittedNoClick")) {
						isSubmitFailure = false;
						isPartialSubmit = false;
						hideLoadingIndicator();
						this.pageReadyCallBackManager.cancelAll();

					} else {
						// Example: a first failing result sets the counter to 1; the next three
						// failing results raise it to 2 and 3 with 3 s retries, then find 3 not
						// below the threshold and fail.
						if (!submitResult.equals("submitted") && isSubmitFailure) {
							if (submitFailureCounter < SUBMIT_FAILURE_THRESHOLD) {
								submitFailureCounter++;
								this.pageReadyCallBackManager.createWithTimer(3000,
										BrowserFragment.this);
								return;
							} else {
								isFailed = true;
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showOopsMessage();
									}
								});
								return;
							}
						} else {
							isSubmitFailure = false;
							isPartialSubmit = false;
							lastSubmitTime = System.currentTimeMillis();
							this.pageReadyCallBackManager.createWithTimer(3000,
									BrowserFragment.this);
						}
					}
					afterSubmit();
					this.pageReadyCallBackManager.createWithTimer(500,
							BrowserFragment.this);
				} else {
					// First failing result: mark the failure and check again in 1 s.
					this.pageReadyCallBackManager.createWithTimer(1000,
							BrowserFragment.this);
					isSubmitFailure = true;
					submitFailureCounter = 1;

				}

			}
		}
	}
	
	/**
	 * Throttles and then sends the request at currentRequestIndex. Within 400 ms of the last
	 * successful submit it retries in 600 ms. A request with form data is handed to the injected
	 * analyzer script and is advanced only when onSubmitReseult reports the result. A post string
	 * is sent with postUrl, and any other request with loadUrl; both of those advance at once
	 * through afterSubmit.
	 */
	private void submitRequest() {
		if (dontLoadAnything || getActivity() == null) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastSubmitTime < 400) {
			this.pageReadyCallBackManager.createWithTimer(600,
					BrowserFragment.this);
		} else {
			// Both pending timers and delayed submits are dropped so only this call drives the
			// next step.
			this.pageReadyCallBackManager.cancelAll();
			this.submitRequestHandler.cancelDelayed();

			if (hasMoreRequestsToSubmit()) {
				if (currentRequestState != STATE_DID_START_LOAD && currentRequestState != STATE_SHOULD_START_LOAD &&
						System.currentTimeMillis() - lastSubmitTime >= 300) {
					Log.d(TAG, "submitting requst at index "
							+ currentRequestIndex);

					RequestData loginRequestData = tapletData.getRequests().get(
							currentRequestIndex);

					// Example for the guard below: the first page finished 400 ms ago, so the wait
					// is 1500 - 400 = 1100 ms before trying again.
					long timeSincePageLoad = System.currentTimeMillis() - lastFinishedLoadTime;
					// the second request must not follow the first page load too
					// closely - wait until 1.5 seconds have passed.
					if (currentRequestState == STATE_FINISHED_LOAD
							&& currentRequestIndex == 1
							&& loginRequestData.getPostString() != null
							&& timeSincePageLoad < 1500) {
						Log.d(TAG, "submitRequest - waiting a while ("
								+ (1500 - timeSincePageLoad)
								+ "). We're going to fast for the server.");
						this.pageReadyCallBackManager
								.createWithTimer((1500 - timeSincePageLoad),
										BrowserFragment.this);
					} else {

						initLastActivityTimestamp();

						String urlString = loginRequestData.getUrl();
						Log.d(TAG, "Submitting " + urlString);

						if (loginRequestData.getFormData() != null
								&& loginRequestData.getFormData().length() > 0) {

							if (DebugUtils.getInstance().isDebugDevice(getActivity()))
								Log.d(TAG,
										"formData to submit: "
												+ loginRequestData.getFormData().length()
												+ " chars");

							// Runs after the analyzer resource loads; the recorded form data is
							// placed unquoted as the argument, so it must already be a valid
							// JavaScript expression.
							final String postLoadCode = "if (typeof MYGO_SOFT != 'undefined'){ MYGO_SOFT.android_submitPage("
									+ loginRequestData.getFormData()
									+ ");} " ;
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ResourceUtils.loadWebviewResource(myWebView,
											"analyzer", getActivity().getAssets(),
											postLoadCode);
									submitCounter++;
								}
							});
							Log.d(TAG,
									"activity=" + getActivity()
											+ "  dontLoadAnything="
											+ dontLoadAnything);
							this.pageReadyCallBackManager.cancelAll();
							this.pageReadyCallBackManager.createWithTimer(1000,
									BrowserFragment.this);
						} else {
							if (loginRequestData.getPostString() != null
									&& loginRequestData.getPostString().length() > 0) {
								submitPOSTRequest(urlString, loginRequestData);
							} else {
								myWebView.loadUrl(urlString);
							}

							afterSubmit();
						}
					}
				} else {
					Log.d(TAG,
							"submitRequest - waiting for request to finish load. returning.");
					this.pageReadyCallBackManager.createWithTimer(600,
							BrowserFragment.this);
				}
			} else {
				// No requests remain; a slow 5 s check lets checkDoneLoading finish the overlay.
				Log.d(TAG, "No more requests to submit.");
				this.pageReadyCallBackManager.createWithTimer(5000,
						BrowserFragment.this);
			}
		}
	}

	private boolean waitForRecordRequestToLoad;

	/**
	 * Refreshed on each submit, page start and page finish; isStillLoading measures its wait
	 * windows from it.
	 */
	private long lastActivityTimestamp;

	/**
	 * Counts the request as sent: the state returns to SUBMITED so the navigation callbacks walk
	 * it forward again, and the index, partial flag and injection counter move on to the next
	 * request.
	 */
	private void afterSubmit() {
		currentRequestState = STATE_SUBMITED;
		currentRequestIndex++;
		isPartialSubmit = false;
		submitCounter = 0;
	}

	// escapes a value so it can be placed inside a JSON string literal
	private static String escapeJsonString(String value) {
		// Backslashes are escaped first so the backslashes added for quotes and control characters
		// are not doubled; for example a"b becomes a\"b. Only backslash, double quote, newline,
		// carriage return and tab are escaped.
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	/**
	 * Cancels timers so replay pauses while the dialog is open. Save inserts the question and
	 * answer as the first pair of each "value":{ object in the current request's form data. For
	 * example {"value":{"a":"b"}} becomes {"value":{"Q":"A","a":"b"}}. It then saves the taplet
	 * asynchronously and re-submits. Cancel only tracks the event, so no timer restarts replay.
	 */
	private void showUnknownSecurityQuestion(String _question) {
		pageReadyCallBackManager.cancelAll();
		final String question = _question;
		Tracker.trackEventWithCategory(getActivity(), "Security Question",
				"ask for another security question", this.getHost(), 0);

		if (!getActivity().isFinishing()) {

			final EditText input = new EditText(getActivity());
			if (getActivity() != null && !getActivity().isFinishing()) {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.unknownSecurityQuestion)
						.setMessage(question)
						.setView(input)
						.setPositiveButton(R.string.save,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										Tracker.trackEventWithCategory(
												getActivity(),
												"Security Question",
												"Save another answer", null, 1);

										Editable answer = input.getText();
										RequestData requestData = tapletData
												.getRequests().get(
														currentRequestIndex);
										String jsonAdditon = "\"value\":{\""
												+ escapeJsonString(question) + "\":\""
												+ escapeJsonString(answer.toString()) + "\",";
										requestData.setFormData(requestData.getFormData()
												.replace("\"value\":{",
														jsonAdditon));
										LocalStore
												.getInstance(getActivity())
												.saveTapletAsync(tapletData);

										submitRequest();
									}
								})
						.setNegativeButton(R.string.Cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										Tracker.trackEventWithCategory(
												getActivity(),
												"Security Question",
												"user cancel", null, 1);
									}
								}).show();
			}
		}
	}

	/**
	 * inShowOopsMessage keeps a second failure from opening another dialog. Sites played fewer
	 * than 3 times get the new-site text and a report button; with debug logging enabled for the
	 * tag, every site is treated as new.
	 */
	private void showOopsMessage() {
		if (!inShowOopsMessage && !getActivity().isFinishing()) {

			this.inShowOopsMessage = true;
			hideLoadingIndicator();
			int counter = BookmarkHistoryRetriever.getInstance().getCounter(
					getActivity(), tapletData.getTid());
			Log.d(TAG, "Oops!!!!!! " + counter);
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				counter = 1; // force the app to treat site as new only on debug
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());

			alertDialogBuilder.setTitle(getString(R.string.oopsTitle));
			alertDialogBuilder.setCancelable(false);
			String action = "";

			if (counter < 3) {
				action = "Opps new";
				alertDialogBuilder
						.setMessage(getString(R.string.oopsMessageNewSite))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.Close),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								})
						.setNegativeButton(R.string.reportSite,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										sendSiteReportViaEmail();
									}
								});
			} else {
				action = "Opps old";
				alertDialogBuilder
						.setMessage(getString(R.string.oopsMessageOldSite))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.Close),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});

			}

			AlertDialog alertDialog = alertDialogBuilder.create();
			// The guard holds while the dialog shows, so a repeated failure shows no second one.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					inShowOopsMessage = false;
				}
			});
			alertDialog.show();

			Tracker.trackEventWithCategory(getActivity(),
					OOPS_GA_CATEGORY, action, this.getHost(), 0);
		}
	}

	/**
	 * Sends the request's post string as the body, encoded with the platform default charset by
	 * String.getBytes.
	 */
	private void submitPOSTRequest(String urlString,
			RequestData loginRequestData) {
		myWebView.postUrl(urlString, loginRequestData.getPostString().getBytes());
	}

	

	/**
	 * Connects WebView page events to the replay state machine and to the timers of the listener
	 * passed in. savedDebugUrls makes each URL's HTML get captured at most once per client.
	 */
	private class BrowserWebViewClient extends WebViewClient {
		private List<String> savedDebugUrls = new ArrayList<String>();
		
		private BrowserWebViewClient(PageReadyCallBackListener pageReadyListener) {
			this.pageReadyListener = pageReadyListener;
		}

		private PageReadyCallBackListener pageReadyListener;

		/**
		 * The first navigation after a submit marks the load as about to start and clears
		 * atLeastOneRequestLoaded. Returning the superclass result lets the WebView load the URL
		 * itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (currentRequestState == STATE_SUBMITED) {
				atLeastOneRequestLoaded = false;
				currentRequestState = STATE_SHOULD_START_LOAD;
			}
			
			if (plainBrowserMode && myWebView.canGoBack()) {
				backButton.setEnabled(true);
			} else {
				backButton.setEnabled(false);
			}
			
			if (plainBrowserMode && myWebView.canGoForward()) {
				forwardButton.setEnabled(true);
			} else {
				forwardButton.setEnabled(false);
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			currentActiveRequestCount++;
			
			
			// Page activity restarts the isStillLoading wait window.
			initLastActivityTimestamp();
			if (currentRequestState == STATE_SHOULD_START_LOAD
					|| currentRequestState == STATE_SUBMITED) {
				currentRequestState = STATE_DID_START_LOAD;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Marking the request as loaded lets checkDoneLoading stop waiting for this page.
			atLeastOneRequestLoaded = true; // treat the failed load as loaded and continue.

			if (getActivity() != null) {
				Toast.makeText(getActivity(), "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}
			Tracker.trackException(
					false,
					new IllegalStateException(description + " on url: "
							+ failingUrl), getActivity());
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);

			// Sends the page's full HTML to the HTMLOUT bridge, once per distinct URL.
			if (!savedDebugUrls.contains(url)){
				String jsCommand = "javascript:( " +
				        "function () { " +
				        "var resultSrc = document.documentElement.outerHTML; " +
				        "window.HTMLOUT.htmlOut(resultSrc);" +
				        " } " +
				        ") ()";
				ResourceUtils.loadJavaScriptOnWebView(jsCommand,webView);

				savedDebugUrls.add(url);
			}
			// The capture above still runs after loading is stopped; only the replay bookkeeping
			// below is skipped.
			if (dontLoadAnything) {
				return;
			}
			atLeastOneRequestLoaded = true;

			currentActiveRequestCount--;
			if (currentActiveRequestCount < 0) {
				currentActiveRequestCount = 0;
			}
			
			debuggingData.clear();

			lastFinishedLoadTime = System.currentTimeMillis();
			Log.d(TAG, "currentActiveRequestCount = "
					+ currentActiveRequestCount);
			waitForRecordRequestToLoad = false;
			if (hasMoreRequestsToSubmit()) {
				initLastActivityTimestamp();
			}

			String webViewURL = webView.getUrl();

			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, "webViewDidFinishLoad URL: " + webViewURL);

			initLastActivityTimestamp();

			// currentPageURL always ends up equal to the WebView's current URL here.
			if (currentPageURL == null || !webViewURL.equals(currentPageURL)) {
				currentPageURL = webViewURL;
			}

			if (currentRequestState == STATE_DID_START_LOAD) {
				currentRequestState = STATE_FINISHED_LOAD;
			}
			Log.d(TAG, "currentActiveRequestCount="
					+ currentActiveRequestCount);
			// Submits at once only when a request remains, the next form is ready or the wait
			// window has passed, no page is loading, no failure is being retried and the load is
			// finished. Otherwise the timers below hand the decision to checkDoneLoading.
			if (hasMoreRequestsToSubmit()
					&& !isStillLoading()
					&& 
					currentActiveRequestCount == 0
					&& !isSubmitFailure 
					&& currentRequestState == STATE_FINISHED_LOAD) {
				submitRequest();
			} else if (!hasMoreRequestsToSubmit()) {
				hideLoadingMessageWhenDone = true;
				pageReadyCallBackManager.createWithTimer(
						TIME_TO_WAIT_DURING_LOAD, pageReadyListener);
			}
			if (hasMoreRequestsToSubmit()) {
				pageReadyCallBackManager.createWithTimer(
						TIME_TO_WAIT_DURING_LOAD, pageReadyListener);
			}
		}

		/**
		 * WebView-saved credentials win when present. Otherwise the basic-auth user recorded on
		 * the request just sent (index - 1) is saved into the WebView and used. With neither
		 * available, the challenge is cancelled and the oops dialog shows. Credentials are cleared
		 * at view creation, so the first challenge in a session uses the recorded values.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			String userName = null;
			String userPass = null;

			if (handler.useHttpAuthUsernamePassword() && view != null) {
				String[] httpAuthUserPass = view.getHttpAuthUsernamePassword(host, realm);
				if (httpAuthUserPass != null && httpAuthUserPass.length == 2) {
					userName = httpAuthUserPass[0];
					userPass = httpAuthUserPass[1];
				}
			}

			RequestData requestData = tapletData.getRequests().get(currentRequestIndex - 1);

			if (userName == null && requestData.getBasicAuthUser() != null) {
				myWebView.setHttpAuthUsernamePassword(host, realm, requestData.getBasicAuthUser(), requestData.getBasicAuthPassword());
				handler.proceed(requestData.getBasicAuthUser(), requestData.getBasicAuthPassword());
			} else if (userName != null && userPass != null) {
				handler.proceed(userName, userPass);
			} else {
				Tracker.trackEventWithCategory(getActivity(), "Play",
						"Basic Auth Required Alert", host, 0);
				handler.cancel();
				showOopsMessage();
			}
		}
	}

	/**
	 * requestFeature must be called before setContentView. With bottom gravity, a y offset of 45
	 * dp lifts the dialog just above the 44 dp toolbar.
	 */
	public void showActionBrowser(View v) {
		Tracker.trackEventWithCategory(getActivity(), BROWSER_GA_CATEGORY,
				"show actions", "show", 0);
		mDialogActions = new ActionsDialog(getActivity(), R.style.ActionsDialog);
		mDialogActions.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialogActions.getWindow().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.actions_border));
		mDialogActions.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER);
		mDialogActions.getWindow().getAttributes().y = UITheme.dpToPx(
				getActivity(), 45);
		mDialogActions.setContentView(R.layout.actions_dialog_view_layout);
		mDialogActions.show();
	}

	/**
	 * Empties the root view so it can be discarded or rebuilt.
	 */
	@Override
	public void resetMainView() {
		if (this.frameLayoutMain != null) {
			this.frameLayoutMain.removeAllViews();
		}
	}

	private void initLastActivityTimestamp() {
		lastActivityTimestamp = System.currentTimeMillis();

	}

	/**
	 * Builds an email intent. The subject is formatted with two empty arguments; the body gets the
	 * report host, the site's play count and the days since install. The type is then changed to
	 * message/rfc822 for mail apps. The stored taplet copy, the captured HTML and the intent go to
	 * SendExRunnable, which Util.cleanTapletData receives as its callback.
	 */
	private void sendSiteReportViaEmail() {
		int entryCount = BookmarkHistoryRetriever.getInstance().getCounter(
				getActivity(), tapletData.getTid());
		int daysFromInstall = Util.getDaysFromInstall(getActivity());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { FEEDBACK_LOGINBOX_APP_COM });

		String messageToFormat = getActivity().getResources().getString(
				R.string.reportMailSubject);

		messageToFormat = Util.replaceVariables(messageToFormat);

		messageToFormat = String.format(messageToFormat, "", "");

		intent.putExtra(Intent.EXTRA_SUBJECT, messageToFormat);

		String bodyToFormat = getActivity().getResources().getString(
				R.string.reportMailBody);

		bodyToFormat = Util.replaceVariables(bodyToFormat);

		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(
				bodyToFormat, getHostForReport(), entryCount + "",
				daysFromInstall + "")));

		intent.setType("message/rfc822");

		TapletData data = LocalStore.getInstance(getActivity()).getTapletData(
				tapletData.getTid());
		
		SendExRunnable sendCallback = new SendExRunnable(getActivity(), debuggingData, data, intent);
		Util.cleanTapletData(getActivity(), data, sendCallback);
	}

	/**
	 * Starts from the current request, or the last one once the index passes the end, and walks
	 * back toward index 0 while the URL does not start with "http". It falls back to request 0 if
	 * it ends on a null URL. Example: at index 2 with an action URL there and an http URL at index
	 * 1, it returns index 1's URL.
	 */
	private String getHostForReport() {
		RequestData loginRequestData;
		if (currentRequestIndex < tapletData.getRequests().size()) {
			loginRequestData = tapletData.getRequests().get(currentRequestIndex);
		} else {
			loginRequestData = tapletData.getRequests().get(tapletData.getRequests().size() - 1);
		}

		int index = currentRequestIndex;
		while (index > 0
				&& loginRequestData.getUrl() != null
				&& !loginRequestData.getUrl().startsWith("http")) {
			index--;
			if (index == tapletData.getRequests().size() && index > 0) {
				index--;
			}
			loginRequestData = tapletData.getRequests().get(index);
		}

		if (loginRequestData.getUrl() == null) {
			loginRequestData = tapletData.getRequests().get(0);
		}
		return loginRequestData.getUrl();
	}

	/**
	 * Host of the request about to be sent, or of the last request once replay passed the end; the
	 * list must not be empty.
	 */
	public String getHost() {
		String host = null;
		List<RequestData> requests = tapletData.getRequests();
		RequestData loginRequestData;
		if (currentRequestIndex < requests.size()) {
			loginRequestData = requests.get(currentRequestIndex);
		} else {
			loginRequestData = requests.get(requests.size() - 1);
		}
		host = URLUtils.getHost(loginRequestData.getUrl());
		return host;
	}

	
	/**
	 * Registered as HTMLOUT only when debugging capture is on; onPageFinished's script calls
	 * htmlOut with the page's outerHTML.
	 */
	public class HtmlOutJavaScriptInterface implements JSInterface{
		@JavascriptInterface
		public void htmlOut(String html) {
			debuggingData.add(html);
		}
	}

	/**
	 * Options sheet opened by the action button. Its views come from the content view set before
	 * show, so createActions can find them in onCreate.
	 */
	public class ActionsDialog extends Dialog {

		public ActionsDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			createActions();
		}

		private void createActions() {
			RelativeLayout actions = (RelativeLayout) this
					.findViewById(R.id.action_main);

			actions.setBackgroundDrawable(new ColorDrawable(0x00000000));

			OffsetTextView sendScreenshView = (OffsetTextView) this
					.findViewById(R.id.actions_send_screenshot_title);
			sendScreenshView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String screenShotFileName = FileUtil.saveScreenshot(myWebView, getActivity());
					Util.sendScreenshot(getActivity(), screenShotFileName);
				}
			});

			OffsetTextView reportSite = (OffsetTextView) this
					.findViewById(R.id.actions_report_bug);

			// The report option is visible only in debugging mode; the screenshot option is always
			// offered.
			reportSite
					.setVisibility(!PreferencesManager
							.isDebuggingModeOn(getActivity()) ? View.GONE : View.VISIBLE);

			reportSite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendSiteReportViaEmail();
				}
			});
		}
	}

	@Override
	public void onStop() {
		// Set before the superclass call so queued timers and delayed submits stop driving the
		// WebView once the fragment stops.
		dontLoadAnything = true;
		super.onStop();
	}

	/**
	 * Separate fragment that loads the help page into the WebView of its inflated layout.
	 */
	public static class FAQPreferenceFragment extends
			AbstractFragment {
		private ViewGroup mainSettingsView = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			mainSettingsView = (ViewGroup) inflater.inflate(
					R.layout.help_faq_preferences, container, false);
			WebView faqWebView = (WebView) mainSettingsView
					.findViewById(R.id.help_faq_webview);

			String faqUrl = "http://docs.example/help/";
			faqWebView.loadUrl(faqUrl);

			faqWebView.setClickable(true);
			return mainSettingsView;
		}

		@Override
		public void resetMainView() {
			if (mainSettingsView != null) {
				mainSettingsView.removeAllViews();
			}
		}
	}

}
