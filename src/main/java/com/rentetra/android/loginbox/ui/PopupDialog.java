/*
 * Shows a non-cancelable dialog from the popup_dialog layout, setting fonts on its title, subtitle
 * and close views; it sets no text itself, and tapping the close view dismisses it.
 */
package com.rentetra.android.loginbox.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rentetra.android.loginbox.R;
import com.rentetra.android.loginbox.util.UITheme;

/**
 * A generic popup dialog for modal window.
 * 
 */
public class PopupDialog extends Dialog {
	public PopupDialog(Context context) {
		super(context);
	}

	public PopupDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built in onCreate, so the layout and listener are in place before the dialog is first
		// shown.
		createPopupView();
	}

	public void createPopupView() {
		setContentView(R.layout.popup_dialog);
		// The back key and outside taps are ignored, so the close view is the user's way out.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setTitle(null);

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(Typeface.DEFAULT_BOLD);

		TextView subTitle = (TextView) findViewById(R.id.subTitle);
		subTitle.setTypeface(UITheme.getRegularFont(getContext()));

		TextView view = (TextView) findViewById(R.id.closePopup);
		view.setTypeface(UITheme.getLightFont(getContext()));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
