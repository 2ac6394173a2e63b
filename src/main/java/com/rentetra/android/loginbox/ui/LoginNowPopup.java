/*
 * Builds a non-cancelable dialog from the login_now_dialog layout, filling its three text views
 * and two buttons with strings looked up by key through Tracker and fonts from UITheme. The login
 * button dismisses the dialog and then hands off to the LoginNowCallback supplied at construction;
 * the close view only dismisses it.
 */
package com.rentetra.android.loginbox.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentetra.android.loginbox.R;
import com.rentetra.android.loginbox.util.Tracker;
import com.rentetra.android.loginbox.util.UITheme;

/**
 * A popup dialog for prompting for the user to login.
 * 
 */
public class LoginNowPopup extends Dialog {
	/**
	 * Supplied by the (Context, LoginNowCallback) constructor and invoked from the login button's
	 * click handler.
	 */
	LoginNowCallback mLoginNowCallback;

	public LoginNowPopup(Context context, LoginNowCallback callback) {
		super(context);
		this.mLoginNowCallback = callback;
	}

	public LoginNowPopup(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createPopupView();
	}

	public void createPopupView() {
		// setContentView must come first, because the findViewById lookups below find views only
		// in this layout.
		setContentView(R.layout.login_now_dialog);
		// Neither the back key nor a tap outside closes the dialog, so the user leaves through one
		// of the two buttons.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setTitle(null);

		TextView loginPopupText1 = (TextView) findViewById(R.id.loginPopupText1);
		loginPopupText1.setTypeface(UITheme.getLightFont(getContext()));
		loginPopupText1.setText(Tracker.stringForKey(getContext(), "loginPopupText1"));

		TextView loginPopupText2 = (TextView) findViewById(R.id.loginPopupText2);
		loginPopupText2.setTypeface(UITheme.getLightFont(getContext()));
		loginPopupText2.setText(Tracker.stringForKey(getContext(), "loginPopupText2"));

		TextView loginPopupText3 = (TextView) findViewById(R.id.loginPopupText3);
		loginPopupText3.setTypeface(UITheme.getLightFont(getContext()));
		loginPopupText3.setText(Tracker.stringForKey(getContext(), "loginPopupText3"));

		Button loginNowButton = (Button) findViewById(R.id.loginNowButton);
		loginNowButton.setTypeface(UITheme.getRomanFont(getContext()));
		loginNowButton.setText(Tracker.stringForKey(getContext(), "loginPopupLoginButtonText"));
		loginNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses before calling back, so the dialog is already gone when loginNow
				// starts.
				dismiss();
				mLoginNowCallback.loginNow();
			}
		});

		TextView closeLoginPopup = (TextView) findViewById(R.id.closeLoginPopup);
		closeLoginPopup.setTypeface(UITheme.getRomanFont(getContext()));
		closeLoginPopup.setText(Tracker.stringForKey(getContext(), "loginPopupCloseButtonText"));
		closeLoginPopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * A callback invoked when the login button is clicked, which must
	 * execute the login action in the app.
	 * 
	 */
	public interface LoginNowCallback {
		public void loginNow();
	}
}
