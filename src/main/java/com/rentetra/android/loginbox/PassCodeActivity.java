/*
 * Collects a four-digit passcode from an on-screen keypad, either to set the app lock's password
 * or to check it. The mode comes from the "passcodeMode" extra and defaults to first-time
 * configuration. Configuring needs the same code twice, after which setPassword is called and the
 * activity finishes with RESULT_OK. Authenticating checks the code against the current app lock
 * and records the outcome in the PinUtils failure counter, while a DrawCircleView shows how many
 * digits are typed.
 */
package com.rentetra.android.loginbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.rentetra.android.loginbox.ui.DrawCircleView;
import com.rentetra.android.loginbox.util.PinUtils;
import com.rentetra.android.loginbox.util.Util;

import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.DefaultAppLock;

public class PassCodeActivity extends Activity implements View.OnClickListener{

	public static final String MODE = "passcodeMode";

	public enum PassCodeMode {
		CONFIGURING_1ST_TIME,
		CONFIGURING_2ND_TIME,
		AUTHENTICATING
	}

	/**
	 * Moves from CONFIGURING_1ST_TIME to CONFIGURING_2ND_TIME and back on a mismatch;
	 * AUTHENTICATING only comes from the intent.
	 */
	PassCodeMode mode = PassCodeMode.CONFIGURING_1ST_TIME;
	/**
	 * Digits typed so far; it never holds more than four, as it is emptied when it reaches four.
	 */
	StringBuffer passCode = new StringBuffer();
	/**
	 * Code from the first configuring round, compared with the second round's code.
	 */
	String firstTimeCode = null;


	DrawCircleView drawCirclesView=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if(getIntent().getExtras()!=null){
			// The extra must hold a PassCodeMode; extras without this key leave the default mode.
			PassCodeMode newMode = (PassCodeMode) getIntent().getExtras().get(MODE);
			if (newMode != null) {
				mode = newMode;
			}
		}else{
			mode = PassCodeMode.CONFIGURING_1ST_TIME;		
		}
		setContentView(R.layout.pass_code_layout);

		findViewById(R.id.pass_code_root_view);
		final TextView passCodeDescription=(TextView)findViewById(R.id.pass_code_text_view);
		final LinearLayout passCodeRedButtonLayout=(LinearLayout)findViewById(R.id.pass_code_button_layout);


		// Phone mode and larger screens build the indicator with different DrawCircleView
		// arguments.
		if (Util.isPhoneMode()) {
			drawCirclesView = new DrawCircleView(0, 0, 20, this);
		} else {
			drawCirclesView = new DrawCircleView(75, 70, 120, this);
		}
		passCodeRedButtonLayout.addView(drawCirclesView);

		final GridLayout gridLayout = (GridLayout)findViewById(R.id.passcodeNumericKeyPad);
		// Every child of the keypad grid gets this activity as its click listener, including the
		// erase key; every other child must be a Button whose text is its digit.
		for (int i = 0; i < gridLayout.getChildCount(); i++) {
		    final View buttonAsView = gridLayout.getChildAt(i);
		    buttonAsView.setOnClickListener(this);
		}
	}

	
	
	/**
	 * A key adds its digit, or erases the last one; four digits make a code. Configuring takes the
	 * code twice and keeps it as the app lock's passcode when both match; authenticating checks it.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_erase) {
			// Erasing when no digit is typed does nothing.
			if (passCode.length() > 0) {
				passCode.deleteCharAt(passCode.length() - 1);
			}
		} else {
			passCode.append(((Button) v).getText());
		}
		drawCirclesView.setNumOfFilled(passCode.length());
		// Below four digits nothing is checked; only the indicator is updated.
		if (passCode.length() < 4) {
			return;
		}
		String code = passCode.toString();
		// The buffer and indicator are reset before checking, so a wrong or mismatched code starts
		// the next attempt from zero.
		passCode.setLength(0);
		drawCirclesView.setNumOfFilled(0);
		TextView passCodeDescription = (TextView) findViewById(R.id.pass_code_text_view);
		DefaultAppLock appLock = AppLockManager.getInstance().getCurrentAppLock();
		// For example typing 1,2,3,4 stores "1234" and asks for it again; typing 1,2,3,4 again
		// saves it and finishes, while 1,2,3,5 drops "1234" and restarts at the first round.
		if (mode == PassCodeMode.CONFIGURING_1ST_TIME) {
			firstTimeCode = code;
			mode = PassCodeMode.CONFIGURING_2ND_TIME;
			passCodeDescription.setText(R.string.passcode_re_enter_passcode);
		} else if (mode == PassCodeMode.CONFIGURING_2ND_TIME) {
			if (code.equals(firstTimeCode)) {
				appLock.setPassword(code);
				setResult(RESULT_OK);
				finish();
			} else {
				firstTimeCode = null;
				mode = PassCodeMode.CONFIGURING_1ST_TIME;
				passCodeDescription.setText(R.string.passcode_enter_passcode);
			}
		} else if (appLock.verifyPassword(code)) {
			// A correct code resets the failure count; each wrong one adds one and leaves the
			// activity open for another try.
			PinUtils.initNumberOfFailures(this);
			setResult(RESULT_OK);
			finish();
		} else {
			PinUtils.incrementNumberOfFailures(this);
			passCodeDescription.setText(R.string.passcode_wrong_passcode);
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


}
