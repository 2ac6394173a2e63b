/*
 * Runs the main screen: it wires the taplet list, a search box that filters it and the edit,
 * delete and accept buttons, and opens a browser or an editor fragment into R.id.main when a row
 * is tapped. resetMenuButtons recomputes the buttons after each change from the fragment in
 * R.id.main, the list's edit mode and the two flags below. Work that the adapter or an editor
 * queues on the app's pool is followed by a list refresh that either waits for that work or is
 * posted after it. The billing service is bound and a license check started in onCreate, and both
 * are released in onDestroy.
 */
package com.rentetra.android.loginbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.vending.licensing.LicenseChecker;
import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.db.TapletData;
import com.rentetra.android.loginbox.ui.TapletListView;
import com.rentetra.android.loginbox.util.AppStoreUtil;
import com.rentetra.android.loginbox.util.BookmarkHistoryRetriever;
import com.rentetra.android.loginbox.util.Tracker;
import com.rentetra.android.loginbox.util.Util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The main screen: the list of saved taplets, with R.id.main for the fragments that open over it.
 */
public class TapletMainListActivity extends BaseFragmentActivity implements TapletsArrayAdapter.OnMajorCheckTapletsListener {

	/**
	 * Static, so it is shared by every instance of this activity; it holds the binder from the
	 * last connect and is nulled on disconnect, and the adapter gets the same value each time.
	 */
	public static IInAppBillingService mInAppService;
	private ServiceConnection mServiceConn;

	private LicenseChecker mChecker;

	private TapletListView mTapletListView;
	private TapletsArrayAdapter mTapletsArrayAdapter;
	private View mNoTapletHint;
	private View mMain;
	private View mMenuEdit;
	private View mMenuDelete;
	private View mMenuAccept;

	/**
	 * Set from outside through setEditTapletThumbnailMode and cleared by closeEditThumbnail; while
	 * it is true, accept and back both act on the thumbnail editor first.
	 */
	private boolean mEditTapletThumbnailMode = false;
	/**
	 * Follows the adapter's firstTapletChecked and noTapletChecked callbacks, and it only decides
	 * whether delete shows.
	 */
	private boolean mAnyTapletChecked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker.startTrackActivity(this);
		setContentView(R.layout.activity_taplet_list);

		mTapletListView = (TapletListView) findViewById(android.R.id.list);
		mTapletsArrayAdapter = new TapletsArrayAdapter(this, mTapletListView);
		mTapletsArrayAdapter.setOnMajorCheckTapletsListener(this);
		mTapletListView.setAdapter(mTapletsArrayAdapter);
		// Turns on the filtering that the search box drives through setFilterText below.
		mTapletListView.setTextFilterEnabled(true);
		mTapletListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRowClick(position);
			}
		});
		mNoTapletHint = findViewById(R.id.noTapletHint);
		mMain = findViewById(R.id.main);

		((EditText) findViewById(R.id.searchTapletsView)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke filters again with the whole current text, so deleting characters
				// widens the list again.
				mTapletListView.setFilterText(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mMenuEdit = findViewById(R.id.menu_edit);
		mMenuEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTapletListView.setEditMode(true);
				// Recomputing after edit mode switches on hides edit and shows accept; delete
				// waits for the first checked taplet.
				resetMenuButtons();
			}
		});
		mMenuDelete = findViewById(R.id.menu_delete);
		mMenuDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTapletsArrayAdapter.deleteAllCheckedTaplets();
				// The list is told of the new count before it can lay out again.
				waitForPoolWork();
				// Because of the wait, the count read here is the one after the delete, so the
				// hint appears once the last taplet is gone.
				refreshList();
			}
		});
		mMenuAccept = findViewById(R.id.menu_accept);
		mMenuAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAcceptClick();
			}
		});

		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mInAppService = null;
				mTapletsArrayAdapter.setmInAppService(null);
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mInAppService = IInAppBillingService.Stub.asInterface(service);
				mTapletsArrayAdapter.setmInAppService(mInAppService);
				// Redraws the rows now that the adapter has a service to use.
				refreshList();
			}
		};
		Intent callService = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which bindService requires on newer
		// Android versions; BIND_AUTO_CREATE starts the service if it is not running.
		callService.setPackage("com.android.vending");
		bindService(callService, mServiceConn, Context.BIND_AUTO_CREATE);

		mChecker = new LicenseChecker(this);
		doLicenseCheck();
		// Nothing is in R.id.main yet and the list is not in edit mode, so only the edit button
		// shows.
		resetMenuButtons();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_record) {
			startActivity(new Intent(this, SearchListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Takes a View so that it can serve as a click handler.
	 */
	public void openSettings(View v) {
		startActivity(new Intent(this, TapinPreferenceActivity.class));
	}

	/**
	 * A taplet row plays the taplet, or opens its editor in edit mode; the rate row opens the store.
	 */
	private void onRowClick(int position) {
		Object item = mTapletsArrayAdapter.getItem(position);
		if (!(item instanceof TapletData)) {
			AppStoreUtil.goToMarket(this);
			return;
		}
		final TapletData tapletData = (TapletData) item;
		Fragment fragment;
		// The same tap plays the taplet outside edit mode and opens the editor inside it.
		if (mTapletListView.isEditMode()) {
			EditTapleFragment editTapleFragment = new EditTapleFragment();
			editTapleFragment.setTapletData(tapletData);
			fragment = editTapleFragment;
		} else {
			BrowserFragment browserFragment = new BrowserFragment();
			browserFragment.setTapletData(tapletData);
			fragment = browserFragment;
			BookmarkHistoryRetriever.getInstance().incrementCounter(this, tapletData.getTid());
			// Counted on the pool, so the adapter reads the counter after this visit.
			runAfterPoolWork(new Runnable() {
				@Override
				public void run() {
					mTapletsArrayAdapter.setLastSiteBrowsed(tapletData.getTid());
				}
			});
		}
		// commitAllowingStateLoss does not throw if the state is already saved;
		// executePendingTransactions places the fragment right away, so resetMenuButtons below
		// finds it in R.id.main.
		getSupportFragmentManager().beginTransaction().replace(R.id.main, fragment).commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
		resetMenuButtons();
	}

	private void onAcceptClick() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.main);
		// The thumbnail check comes first because the flag marks the cropper as the fragment in
		// R.id.main. For example, in list edit mode with no fragment open, accept falls through to
		// the last branch and leaves edit mode.
		if (mEditTapletThumbnailMode && fragment instanceof EditThumbnailFragment) {
			((EditThumbnailFragment) fragment).saveCroppedBitMap();
			closeEditThumbnail();
		} else if (fragment instanceof EditTapleFragment) {
			((EditTapleFragment) fragment).saveTapletData(this);
			closeMainFragment();
			// The save may queue work on the pool, so the refresh is posted after that work.
			refreshListAfterPoolWork();
		} else {
			mTapletListView.setEditMode(false);
			resetMenuButtons();
		}
	}

	private void closeEditThumbnail() {
		// The pop happens at once, so R.id.main holds what the back stack restores before the flag
		// is cleared and the buttons are recomputed.
		getSupportFragmentManager().popBackStackImmediate();
		setEditTapletThumbnailMode(false);
		resetMenuButtons();
	}

	private void closeMainFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main);
		// The fragment must not be null; both callers only get here when one is present in
		// R.id.main.
		getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
		((TextView) findViewById(R.id.tapletNameText)).setText(R.string.app_name);
		resetMenuButtons();
	}

	@Override
	public void onBackPressed() {
		// Back closes the innermost layer first: the cropper, then any fragment in R.id.main, and
		// only then the activity.
		if (mEditTapletThumbnailMode) {
			closeEditThumbnail();
		} else if (getSupportFragmentManager().findFragmentById(R.id.main) != null) {
			closeMainFragment();
			refreshList();
		} else {
			super.onBackPressed();
		}
	}

	private void refreshListAfterPoolWork() {
		runAfterPoolWork(new Runnable() {
			@Override
			public void run() {
				refreshList();
			}
		});
	}

	/**
	 * Runs the UI work once the app's pool has done the work queued on it so far; the pool runs one
	 * task at a time, in order.
	 */
	private void runAfterPoolWork(final Runnable uiWork) {
		// The task is queued behind the pool's earlier work; its only job is to hand uiWork to the
		// UI thread.
		Util.executeRunnableOnPool(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(uiWork);
			}
		});
	}

	/**
	 * Waits until the app's pool has done the work queued on it so far.
	 */
	private static void waitForPoolWork() {
		// The empty task serves as a marker: get() blocks the calling thread, here the UI thread,
		// until the pool reaches it.
		FutureTask<Void> queuedWorkDone = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
			}
		}, null);
		Util.executeRunnableOnPool(queuedWorkDone);
		try {
			queuedWorkDone.get();
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller, then returns without waiting any longer.
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	public void doLicenseCheck() {
		mChecker.checkAccess(new LoginLicenseCheckerCallback(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes each time the screen comes back, so changes saved while another activity was
		// in front show up.
		refreshList();
	}

	/**
	 * Shows the taplets as LocalStore now holds them, and the hint while there is none.
	 */
	private void refreshList() {
		mTapletsArrayAdapter.notifyDataSetChanged();
		// The count comes from LocalStore, not the adapter, so the hint follows the store; a count
		// of 0 makes it VISIBLE.
		boolean noTaplets = LocalStore.getInstance(this).getTapletCount() == 0;
		mNoTapletHint.setVisibility(noTaplets ? View.VISIBLE : View.GONE);
	}

	public void setEditTapletThumbnailMode(boolean editTapletThumbnailMode) {
		mEditTapletThumbnailMode = editTapletThumbnailMode;
	}

	/**
	 * Shows the buttons that fit the state: accept saves in the taplet editor and the thumbnail
	 * editor; in edit mode it leaves edit mode, and delete shows while a taplet is checked.
	 */
	public void resetMenuButtons() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main);
		boolean fragmentOpen = fragment != null;
		boolean editing = mEditTapletThumbnailMode || fragment instanceof EditTapleFragment;
		boolean editMode = mTapletListView.isEditMode();
		// Example: with the list in edit mode, nothing open and one taplet checked, edit is GONE,
		// delete VISIBLE and accept VISIBLE; with a BrowserFragment open, all three are GONE.
		mMenuEdit.setVisibility(!fragmentOpen && !editMode ? View.VISIBLE : View.GONE);
		mMenuDelete.setVisibility(!fragmentOpen && editMode && mAnyTapletChecked ? View.VISIBLE : View.GONE);
		mMenuAccept.setVisibility(editing || (!fragmentOpen && editMode) ? View.VISIBLE : View.GONE);
		// A resource of 0 clears the background; while a fragment is open, the container takes
		// taps on its own empty areas.
		mMain.setBackgroundResource(fragmentOpen ? R.color.whitegrey : 0);
		mMain.setClickable(fragmentOpen);
	}

	@Override
	public void firstTapletChecked() {
		mAnyTapletChecked = true;
		resetMenuButtons();
	}

	@Override
	public void noTapletChecked() {
		mAnyTapletChecked = false;
		resetMenuButtons();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mServiceConn != null) {
			// mServiceConn is set in onCreate, so the check is false only if onCreate stopped
			// before that point.
			unbindService(mServiceConn);
		}
		mChecker.onDestroy();
		Tracker.stopTrackActivity(this);
	}

	@Override
	protected void onStopAppImpl() {
		lockPassScreen();
	}
}
