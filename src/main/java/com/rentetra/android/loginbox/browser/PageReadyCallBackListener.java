/*
 * Called by PageReadyCallBack when its delayed run fires without being cancelled.
 */
package com.rentetra.android.loginbox.browser;

public interface PageReadyCallBackListener
{
	public void callbackWakeup();
}
