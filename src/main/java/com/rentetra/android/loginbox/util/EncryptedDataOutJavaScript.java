/*
 * Bridges a WebView's JavaScript to the app. Script calls dataOut with the encrypted form data,
 * which is kept and stored into the RequestData. The optional callback then runs on the activity's
 * UI thread.
 */
package com.rentetra.android.loginbox.util;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.rentetra.android.loginbox.db.RequestData;
import com.rentetra.android.loginbox.js.JSInterface;

/**
 * A wrapper for the JavaScript interface of WebView to
 * pick up the encrypted data.
 */
public class EncryptedDataOutJavaScript implements JSInterface {
	
	private RequestData requestData;
	
	private Runnable callback;
	
	private String encryptedString;

	private Activity activity;
	
	public EncryptedDataOutJavaScript(RequestData requestData, Runnable callback, Activity activity) {
		
		this.requestData = requestData;
		this.callback = callback;
		this.activity = activity;
	}

	@JavascriptInterface
	public void dataOut(String encryptedData) {
		Log.i("EncryptedDataOutJavaScriptInterface", "dataOut");
		
		encryptedString = encryptedData;
		
		requestData.setFormData(encryptedData);
		
		if (callback != null) {
			// JavaScript bridge calls do not arrive on the UI thread, so the callback is posted
			// there.
			activity.runOnUiThread(callback);
		}
	}
}
