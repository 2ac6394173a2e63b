/*
 * Holds a form-ready flag that page script sets and reads back through the JavaScript bridge; it
 * starts false and keeps the last value set.
 */
package com.rentetra.android.loginbox.browser;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.rentetra.android.loginbox.js.JSInterface;

public class ReadyJavaScriptHandler implements JSInterface
{
	Activity parentActivity;
	boolean isFormReady;

	public ReadyJavaScriptHandler(Activity activity)
	{
		parentActivity = activity;
	}

	@JavascriptInterface
	public void setFormReady(boolean val)
	{
		isFormReady = val;
	}

	@JavascriptInterface
	public boolean isFormReady()
	{
		return isFormReady;
	}
}
