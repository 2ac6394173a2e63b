/*
 * Exposes setSubmitResult to page script and passes each non-null result on to
 * BrowserFragment.onSubmitReseult, dropping null results.
 */
package com.rentetra.android.loginbox.browser;

import android.webkit.JavascriptInterface;

import com.rentetra.android.loginbox.BrowserFragment;
import com.rentetra.android.loginbox.js.JSInterface;

public class PlayerJavaScriptHandler implements JSInterface
{
	BrowserFragment browserFragment;
	String submitResult;

	public PlayerJavaScriptHandler(BrowserFragment fragment)
	{
		browserFragment = fragment;
	}

	@JavascriptInterface
	public void setSubmitResult(String result)
	{
		if (result != null)
		{
			browserFragment.onSubmitReseult(result);
		}
	}
}
