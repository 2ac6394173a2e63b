/*
 * Wraps a listener in a Runnable that calls callbackWakeup when run, unless cancel has dropped the
 * listener first, and records its creation time in epoch milliseconds.
 */
package com.rentetra.android.loginbox.browser;

public class PageReadyCallBack implements Runnable
{
	private PageReadyCallBackListener callbackListener;
	private long started;

	public PageReadyCallBack(PageReadyCallBackListener callback)
	{
		callbackListener = callback;
		started = System.currentTimeMillis();
	}

	public void cancel()
	{
		callbackListener = null;
	}

	@Override
	public void run()
	{
		if (callbackListener != null)
		{
			callbackListener.callbackWakeup();
		}
	}

	public long getStartTime()
	{
		return started;
	}
}
