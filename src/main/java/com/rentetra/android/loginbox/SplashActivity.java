/*
 * Shows the splash layout, binds the Play in-app billing service and then opens
 * TapletMainListActivity. runMainActivity is reached either when the service connects or after
 * DEFAULT_TIME_OUT, whichever comes first. Its mainActivityRan flag lets only the first call
 * schedule the start, SPLASH_TIME_OUT later. The connected service is kept in the public static
 * mInAppService, and onDestroy drops pending starts and unbinds.
 */
package com.rentetra.android.loginbox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.rentetra.android.loginbox.util.UITheme;

/**
 * Display splash view at startup.
 */
public class SplashActivity extends Activity {

	/**
	 * With both at 2000 ms the main list opens about 2000 ms after the service connects, and about
	 * 4000 ms after onCreate if it never connects.
	 */
	private static int SPLASH_TIME_OUT = 2000;
	private static int DEFAULT_TIME_OUT = 2000;
	private boolean mainActivityRan = false;
	/**
	 * Static, so it outlives this activity; it is set to null when the service disconnects.
	 */
	public static IInAppBillingService mInAppService;
	private ServiceConnection mServiceConn;
	// Runs the delayed starts, which are dropped when the splash is destroyed.
	private final Handler mHandler = new Handler();

	/**
	 * Shows the splash screen, binds the billing service and then starts the main list after a delay.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// A failure starting crash reporting is only printed and does not stop the splash.
			Crashlytics.start(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		setContentView(R.layout.splash_layout);
		
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mInAppService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mInAppService = IInAppBillingService.Stub.asInterface(service);
				runMainActivity();
			}
		};
		Intent callService = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The billing bind intent is addressed to the Play Store package.
		callService.setPackage("com.android.vending");
		bindService(callService, mServiceConn, Context.BIND_AUTO_CREATE);

		TextView appNameTextView = (TextView) findViewById(R.id.splash_app_name);
		appNameTextView.setTypeface(UITheme.getBoldItalicFont(this));
		TextView appDescTextView = (TextView) findViewById(R.id.splash_secondary_name);
		appDescTextView.setTypeface(UITheme.getThinFont(this));
		/*
		 * Starts the main activity even if the billing service never connects.
		 */
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runMainActivity();
			}
		}, DEFAULT_TIME_OUT);
	}

	private void runMainActivity() {
		// Both the service connection and the timeout call this, so the flag lets only the first
		// caller schedule the start.
		if (!mainActivityRan) {
			mainActivityRan = true;

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent(SplashActivity.this, TapletMainListActivity.class);
					SplashActivity.this.startActivity(i);
					// finish takes the splash off the back stack, and overridePendingTransition
					// right after it applies the fade animations to this switch.
					SplashActivity.this.finish();
					SplashActivity.this.overridePendingTransition(R.anim.modal_fadein, R.anim.modal_fadeout);
				}
			}, SPLASH_TIME_OUT);
		}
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
	protected void onDestroy() {
		super.onDestroy();
		// A null token removes every pending runnable, so a splash destroyed early never starts
		// the main list.
		mHandler.removeCallbacksAndMessages(null);
		if (mInAppService != null || mServiceConn != null) {
		    unbindService(mServiceConn);
		}		
	}

}
