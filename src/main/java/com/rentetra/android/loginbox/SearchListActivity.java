/*
 * Turns search and view intents into either a web search shown in a WebView or the start of a site
 * recording. handleIntent takes the query from an ACTION_SEARCH extra or an ACTION_VIEW data
 * string and passes it to setUrlInWebView. That method loads Google results, plain-text searches
 * and slash-containing addresses in the WebView, and hands any other http address to
 * RecorderActivity. Links tapped inside the WebView are routed back through setUrlInWebView by
 * SearchTextWebClient. A layout listener finishes the activity when the soft keyboard closes,
 * unless a search or view intent has been handled, and the options menu supplies an expanded,
 * full-width SearchView.
 */
package com.rentetra.android.loginbox;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.ui.TapinFloatingToolbar;
import com.rentetra.android.loginbox.util.PreferencesManager;
import com.rentetra.android.loginbox.util.Tracker;
import com.rentetra.android.loginbox.util.UITheme;
import com.rentetra.android.loginbox.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handle search view activity.
 */
public class SearchListActivity extends BaseFragmentActivity implements TapinFloatingToolbar.FloatingToolbarListener {

	/**
	 * Set by handleIntent for either action and never cleared in this class, so after the first
	 * handled search or view intent the keyboard listener no longer finishes the activity.
	 */
	private boolean mNewIntentIsTriggered;
	private WebView searchWebView = null;
	/**
	 * Prefix for plain-text searches; the query is appended URL-encoded.
	 */
	private final static String GOOGLE_SEARCH = "http://www.google.com/search?q=";
	private final static String GOOGLE_SEARCH_SSL = "https://www.google.com/search?q=";

	/**
	 * Init the view for the search.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker.startTrackActivity(this);
		// Get the intent, verify the action and get the query
		Intent intent = getIntent();
		setContentView(R.layout.activity_taplet_detail);

		// show hint for search handle
		final RelativeLayout searchHint = (RelativeLayout) findViewById(R.id.searchHint);
		TextView searchWebSiteHintLabel = (TextView) findViewById(R.id.searchWebSiteHintLabel);
		searchWebSiteHintLabel.setTypeface(UITheme.getRegularFont(this));
		TextView searchWebSiteHintImportantLabel = (TextView) findViewById(R.id.searchWebSiteHintImportantLabel);
		searchWebSiteHintImportantLabel.setTypeface(UITheme.getRomanFont(this));

		// Create a fade-in animation for the search hint.
		AlphaAnimation animation1 = new AlphaAnimation(.10f, 1.0f);
		// Fades the hint from 10% to full opacity over 700 ms, starting 1000 ms after it begins,
		// and fillAfter keeps it opaque once done.
		animation1.setDuration(700);
		animation1.setStartOffset(1000);
		animation1.setFillAfter(true);
		searchHint.startAnimation(animation1);
		// Once the hint has faded in, remember that it was shown
		animation1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// Recorded only when the fade-in finishes, not when it starts.
				PreferencesManager.searchFirstTimeHintDidShow(SearchListActivity.this);
			}
		});

		Log.d("TAG", "------------called serach activity on Create");
		initWebView();
		// The intent is handled once, after the layout and its web view exist.
		handleIntent(intent);

		setHideKeyboardListener();
	}

	private void initWebView() {
		searchWebView = (WebView) findViewById(R.id.searchWebview);
		// Null when the layout has no searchWebview; setUrlInWebView repeats this lookup before
		// each load.
		if (searchWebView != null) {
			searchWebView.setWebViewClient(new SearchTextWebClient());
		}
	}

	/**
	 * Keeps every navigation of the search WebView inside setUrlInWebView.
	 */
	public class SearchTextWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from navigating by itself, so Google result pages
			// are reloaded here while links to other sites open the recorder.
			SearchListActivity.this.setUrlInWebView(url);
			return true;// action is handled
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMgr != null) {
				// After a page load error the soft keyboard is forced up.
				inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		}

	}

	public final void setHideKeyboardListener() {

		// Finishes the activity once the soft keyboard gets closed, unless a new intent arrived.
		final View activityRootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private final Rect r = new Rect();
			private boolean wasOpened;

			@Override
			public void onGlobalLayout() {
				// r will be populated with the coordinates of your view that
				// area still visible.
				activityRootView.getWindowVisibleDisplayFrame(r);

				// The keyboard counts as open when the root height minus the visible frame height
				// exceeds 100 px; for example a 1920 root with 1100 visible gives 820 (open), and
				// with 1880 visible gives 40 (closed).
				final boolean isOpen = activityRootView.getRootView().getHeight() - (r.bottom - r.top) > 100;
				// Only the change from open to closed finishes, since wasOpened holds the state
				// from the previous layout pass.
				if (!isOpen && wasOpened && !mNewIntentIsTriggered) {
					SearchListActivity.this.finish();
				}
				wasOpened = isOpen;
			}
		});
	}

	@Override
	public void onNewIntent(Intent intent) {
		// handleIntent reads getIntent() rather than its argument, so the new intent must be
		// stored first.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Main function to handle search, web visit.
	 * 
	 * @param intent
	 *            the intent of the search
	 */
	private void handleIntent(Intent intent) {
		// Get the intent, verify the action and get the query
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			// Marks the activity as having handled a search, which stops the keyboard listener
			// from finishing it; intents with other actions leave the flag unchanged.
			mNewIntentIsTriggered = true;
			String query = getIntent().getStringExtra(SearchManager.QUERY);
			setUrlInWebView(query);
		} else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			mNewIntentIsTriggered = true;
			String query = getIntent().getDataString();
			String removePrefix = null;
			if (query.contains("q=define%3A")) {
				removePrefix = query.substring(query.indexOf("q=define%3A") + "q=define%3A".length());
			}
			if (removePrefix != null && removePrefix.startsWith("www.")) {
				setUrlInWebView("http://" + removePrefix);
			} else {
				setUrlInWebView(query);
			}
		}

	}

	private void setUrlInWebView(String query) {
		// Three cases go to the WebView: the Google blank page, a Google address carrying "q=",
		// and any text not starting with "http".
		if (query.equals("http://www.google.com/blank.html") || (query.contains("www.google") && (query.contains("q=")))
				|| !query.startsWith("http")) {
			// google search results or plain search text
			Log.d("SearchActivity", "Will load web search results");
			if (!query.startsWith("http") && query.contains("/") == false) {
				query = GOOGLE_SEARCH + Uri.encode(query);
			} else if (!query.startsWith("http")) {
				query = "http://" + query;
			}

			FrameLayout searchMain = (FrameLayout) findViewById(R.id.searchMain);
			RelativeLayout searchHint = (RelativeLayout) findViewById(R.id.searchHint);
			// The hint is removed at the first load, and later lookups return null.
			if (searchHint != null)
				searchMain.removeView(searchHint);

			if (searchWebView == null) {
				initWebView();
			}
			if (searchWebView != null) {
				searchWebView.loadUrl(query);

			}
		} else {
			// a site address: start recording it
			Log.d("SearchActivity", "Will load recording activity");
			Intent intent = new Intent(this, RecorderActivity.class);
			Bundle extras = new Bundle();
			extras.putString("url", query);
			Tracker.trackEventWithCategory(SearchListActivity.this,
					"Search site", "search url", query, 0);
			Tracker.trackView(SearchListActivity.this, "Add Taplet");
			int numberOfSites = LocalStore.getInstance(SearchListActivity.this).getTapletCount();
			// Only when no taplet is stored yet, an extra event marks the start of the first
			// recording, with the seconds value below.
			if (numberOfSites == 0) {
				// Current time in whole seconds minus Util.getEntryTime().
				long timeInSeconds = System.currentTimeMillis() / 1000 - Util.getEntryTime();
				Log.d("SearchList", String.format("First taplet recording. timeInSeconds=%d", timeInSeconds));
				Tracker.trackEventWithCategory(SearchListActivity.this,
						"Create First Taplet", "Started recording", query, timeInSeconds);
			}
			intent.putExtras(extras);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem item = menu.findItem(R.id.menu_search);
		// The menu_search item must have a SearchView action view; it is bound to this activity's
		// searchable configuration.
		SearchView searchView = (SearchView) item.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.getSuggestionsAdapter();

		// Expanded and focused at once, so typing can start without tapping the search icon.
		searchView.setIconifiedByDefault(false);// to make no close
		searchView.setIconified(false);
		searchView.setFocusableInTouchMode(true);
		searchView.requestFocus(); // make this focused

		searchView.setSubmitButtonEnabled(false);// no go arrow
		getActionBar().setDisplayShowHomeEnabled(false);

		// the search box takes the full width of the screen
		Point p = new Point();
		getWindowManager().getDefaultDisplay().getSize(p);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(p.x, LinearLayout.LayoutParams.MATCH_PARENT);
		searchView.setLayoutParams(params);
		searchView.setLeft(0);
		searchView.setMaxWidth(p.x);

		// Looks up the framework's id of the SearchView's inner text field by name, to reach its
		// EditText.
		int id = searchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		EditText searchText = (EditText) searchView.findViewById(id);
		searchText.setTextIsSelectable(true);

		return true;
	}

	/**
	 * Finds setViewResource and setDropDownViewResource on the adapter's runtime class by
	 * reflection; only when both exist are both pointed at search_cursor_tweaked_row, and any
	 * reflection exception is swallowed.
	 */
	private void initRowView(CursorAdapter adapter) {
		// setViewResource
		Method setViewResource = null;
		Method setDropDownViewResource = null;
		try {
			setViewResource = adapter.getClass().getMethod("setViewResource", Integer.TYPE);
			setDropDownViewResource = adapter.getClass().getMethod("setDropDownViewResource", Integer.TYPE);
		} catch (NoSuchMethodException nsme) {
		}
		if (setViewResource != null && setDropDownViewResource != null) {
			try {
				setViewResource.invoke(adapter, R.layout.search_cursor_tweaked_row);
				setDropDownViewResource.invoke(adapter, R.layout.search_cursor_tweaked_row);
			} catch (IllegalArgumentException iae) {
			} catch (IllegalAccessException iae) {
			} catch (InvocationTargetException iae) {
			}
		}
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	private void doSearch(String queryStr) {
	}

	@Override
	public void onBackTaplet() {
	}

	@Override
	public void onTapletsMenuClick() {
	}

	@Override
	public void onRecordClick() {
	}

	@Override
	public void onStopRecordClick() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with startTrackActivity in onCreate.
		Tracker.stopTrackActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Adjust.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Adjust.onPause();
	}

	@Override
	protected void onStopAppImpl() {
		// Whenever the app stops, lock the privacy
		lockPassScreen();
	}

}
