package com.rentetra.android.loginbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.vending.licensing.LicenseChecker;
import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.ui.TapletListView;
import com.rentetra.android.loginbox.util.Tracker;

/**
 * The main screen: the list of saved taplets, with R.id.main for the fragments that open over it.
 */
public class TapletMainListActivity extends BaseFragmentActivity implements TapletsArrayAdapter.OnMajorCheckTapletsListener {

	public static IInAppBillingService mInAppService;
	private ServiceConnection mServiceConn;

	private LicenseChecker mChecker;

	private TapletListView mTapletListView;
	private TapletsArrayAdapter mTapletsArrayAdapter;
	private View mNoTapletHint;

	private boolean mEditTapletThumbnailMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker.startTrackActivity(this);
		setContentView(R.layout.activity_taplet_list);

		mTapletListView = (TapletListView) findViewById(android.R.id.list);
		mTapletsArrayAdapter = new TapletsArrayAdapter(this, mTapletListView);
		mTapletsArrayAdapter.setOnMajorCheckTapletsListener(this);
		mTapletListView.setAdapter(mTapletsArrayAdapter);
		mNoTapletHint = findViewById(R.id.noTapletHint);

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
				refreshList();
			}
		};
		Intent callService = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		callService.setPackage("com.android.vending");
		bindService(callService, mServiceConn, Context.BIND_AUTO_CREATE);

		mChecker = new LicenseChecker(this);
		doLicenseCheck();
	}

	public void doLicenseCheck() {
		mChecker.checkAccess(new LoginLicenseCheckerCallback(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}

	/**
	 * Shows the taplets as LocalStore now holds them, and the hint while there is none.
	 */
	private void refreshList() {
		mTapletsArrayAdapter.notifyDataSetChanged();
		boolean noTaplets = LocalStore.getInstance(this).getTapletCount() == 0;
		mNoTapletHint.setVisibility(noTaplets ? View.VISIBLE : View.GONE);
	}

	public void setEditTapletThumbnailMode(boolean editTapletThumbnailMode) {
		mEditTapletThumbnailMode = editTapletThumbnailMode;
	}

	public void resetMenuButtons() {
	}

	@Override
	public void firstTapletChecked() {
	}

	@Override
	public void noTapletChecked() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mServiceConn != null) {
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
