/*
 * Bridges the recorder page's script and RecorderActivity. Script calls the annotated methods to
 * record form state (last click time, text and password presence, redirect flag, form data) and to
 * forward events to the activity, while native code reads that state back through the unannotated
 * getters. Click and keyboard actions arrive through one string-routed entry method, and the
 * script can fetch the exact action strings from this class. init returns the click time, form
 * data and flags to their empty values.
 */
package com.rentetra.android.loginbox.browser;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.rentetra.android.loginbox.RecorderActivity;
import com.rentetra.android.loginbox.js.JSInterface;
import com.rentetra.android.loginbox.util.DebugUtils;

public class RecorderJavaScriptHandler implements JSInterface
{
	public static final String XML_HTTP_REQUEST_ACTION = "XMLHttpRequest:";
	public static final String USER_CLICKED_ACTION = "userClicked";
	private static final String GO_DONE_CLICKED_ACTION = "goClicked";

	private boolean dataCleanedOnJS;
	/**
	 * Epoch millis of the last form click; init sets -1 and clearLastFormClickTime sets 0, and any
	 * value of zero or less counts as no click.
	 */
	long lastFormClickTime;
	boolean hasPasswordValue;
	boolean hasTextValue;
	boolean isRedirecctByJS;
	boolean didUserEnteredText; // todo: do we need this boolean now?

	RecorderActivity recorderActivity;
	/**
	 * Last form data pushed by the script; null after init or clearFormData.
	 */
	String formData;

	public RecorderJavaScriptHandler(RecorderActivity activity)
	{
		recorderActivity = activity;
	}

	@JavascriptInterface
	public void init()
	{
		if (DebugUtils.getInstance().isExtraDebug()) Log.i(RecorderJavaScriptHandler.class.getSimpleName(), "clearing data...");
		lastFormClickTime = -1;
		formData = null;
		hasPasswordValue = false;
		hasTextValue = false;
		isRedirecctByJS = false;
		didUserEnteredText = false;
	}

	@JavascriptInterface
	public void debugLog(String msg)
	{
		Log.d(RecorderJavaScriptHandler.class.getSimpleName(), msg);
	}

	@JavascriptInterface
	public void createAnchorClickRequestDataResult(String result, String url)
	{
		recorderActivity.createAnchorClickRequestData(result, url);
	}

	@JavascriptInterface
	public void initLastFormClickTime()
	{
		lastFormClickTime = System.currentTimeMillis();
	}

	@JavascriptInterface
	public void clearLastFormClickTime()
	{
		lastFormClickTime = 0;
	}

	@JavascriptInterface
	public void setUserDidEnterText()
	{
		didUserEnteredText = true;
	}

	@JavascriptInterface
	public long getLastFormClickTime()
	{
		return lastFormClickTime;
	}

	public long getTimeSinceLastClick()
	{
		// With no click recorded this reports 10000 ms; otherwise it reports the elapsed time, so
		// a click at 5000 read at 5100 gives 100.
		return lastFormClickTime <= 0 ? 10000L : (System.currentTimeMillis() - lastFormClickTime);
	}

	public String getFormData()
	{
		return formData;
	}

	@JavascriptInterface
	public void setFormData(String formData)
	{
		if (DebugUtils.getInstance().isDebugDevice(recorderActivity)) Log.i("LoginBox @JavascriptInterface", "got form data");
		// Stored before the activity is notified, so getFormData already returns the new value
		// during that call.
		this.formData = formData;
		recorderActivity.onFormDataReceived(formData);
	}

	public void clearFormData()
	{
		if (DebugUtils.getInstance().isExtraDebug()) Log.i(RecorderJavaScriptHandler.class.getSimpleName(), "clearFormData...");
		formData = null;
	}

	public boolean hasPasswordValue()
	{
		return hasPasswordValue;
	}

	@JavascriptInterface
	public void setHasPasswordValue(boolean hasPasswordValue)
	{
		this.hasPasswordValue = hasPasswordValue;
	}

	public boolean hasTextValue()
	{
		return hasTextValue;
	}

	@JavascriptInterface
	public void setHasTextValue(boolean hasTextValue)
	{
		this.hasTextValue = hasTextValue;
	}

	@JavascriptInterface
	public void setInitialTitle(String title)
	{
		recorderActivity.setInitialTitle(title);
	}

	@JavascriptInterface
	public void checkAndLoadIframeWindow(String iframeURL, String baseURL)
	{
		recorderActivity.checkAndLoadIframeWindow(iframeURL, baseURL);
	}

	@JavascriptInterface
	public void setIsRedirectByJS(boolean isRedirectByJS)
	{
		isRedirecctByJS = isRedirectByJS;
	}

	public boolean isRedirecctByJS()
	{
		return isRedirecctByJS;
	}

	/**
	 * Single entry method to communicate user clicks from JS to native.
	 *
	 * @param action accepted values are:
	 *               <ol>
	 *               <li>values starting with {@link #XML_HTTP_REQUEST_ACTION}</li>
	 *               <li>{@link #USER_CLICKED_ACTION}</li>
	 *               <li>{@link #GO_DONE_CLICKED_ACTION}</li>
	 *               </ol>
	 */
	@JavascriptInterface
	public void onReceiveActionFromJS(String action)
	{
		Log.d("*****=====", "onReceiveActionFromJS " + action);
		// XMLHttpRequest actions match by prefix, so the full string, including anything after the
		// colon, reaches processJSAction; unmatched actions are ignored.
		if (USER_CLICKED_ACTION.equals(action) || action.startsWith(XML_HTTP_REQUEST_ACTION))
		{
			recorderActivity.processJSAction(action);
		}
		else if (GO_DONE_CLICKED_ACTION.equals(action))
		{
			recorderActivity.showKeyboardDoneClickedMessage();
		}
	}

	@JavascriptInterface
	public String getUserClickedAction()
	{
		// Lets the script send exactly the string that onReceiveActionFromJS compares against.
		return USER_CLICKED_ACTION;
	}

	@JavascriptInterface
	public String getUserClickedGoOrDoneAction()
	{
		return GO_DONE_CLICKED_ACTION;
	}

	@JavascriptInterface
	public String getXmlHttpRequestAction()
	{
		return XML_HTTP_REQUEST_ACTION;
	}

	/**
	 * Method to inform native code that the login failed.
	 */
	@JavascriptInterface
	public void setLoginFailure()
	{
		recorderActivity.setLoginFailure();
	}

	@JavascriptInterface
	public void scriptDidLoad()
	{
		recorderActivity.scriptFinishedLoading();
	}

	public boolean didUserTouchedScreenNow()
	{
		// True only within 250 ms of a recorded click: a click at 5000 gives true at 5200 and
		// false from 5250 on, and no click (0 or -1) gives false.
		return lastFormClickTime > 0
			&& System.currentTimeMillis() - lastFormClickTime < 250L;
	}
}
