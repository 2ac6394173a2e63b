package com.rentetra.android.loginbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import com.rentetra.android.loginbox.util.ResourceUtils;

/**
 * The app's WebView: JavaScript on, and a way to run a line of script in the page.
 */
public class TapINWebview extends WebView {

	@SuppressLint("SetJavaScriptEnabled")
	public TapINWebview(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}

	public void loadJavaScript(String javaScript) {
		// The javascript: prefix makes the WebView run the text as script in the current page
		// rather than load a new address.
		ResourceUtils.loadJavaScriptOnWebView("javascript:" + javaScript, this);
	}
}
