/*
 * Schedules delayed PageReadyCallBack wakeups, each on a new Handler bound to the calling thread's
 * Looper, and keeps them in a map so cancelAll can silence every pending one. Cancelling only
 * clears the listener, so a posted run still executes but does nothing.
 */
package com.rentetra.android.loginbox.browser;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PageReadyCallBackManager
{
	private Map<PageReadyCallBack, Handler> callBacks = new HashMap<PageReadyCallBack, Handler>();

	public void createWithTimer(long timer, PageReadyCallBackListener listener)
	{
		PageReadyCallBack callBack = new PageReadyCallBack(listener);
		Handler handler = new Handler();
		handler.postDelayed(callBack, timer);
		add(callBack, handler);
	}

	private void add(PageReadyCallBack callBack, Handler handler)
	{
		callBacks.put(callBack, handler);
	}

	public void initCallbacks()
	{
		callBacks.clear();
	}

	public void cancelAll()
	{
		synchronized (PageReadyCallBackManager.this)
		{
			long millis = System.currentTimeMillis();
			// Iterates a copy of the keys so entries can be removed from the map inside the loop.
			ArrayList<PageReadyCallBack> keys = new ArrayList<PageReadyCallBack>(callBacks.keySet());
			for (PageReadyCallBack key : keys)
			{
				key.cancel();

				// Only callbacks older than 60 ms leave the map: one started at 1000 and cancelled
				// at 1050 is silenced but stays tracked.
				if (millis - key.getStartTime() > 60)
				{
					callBacks.remove(key);
				}
			}
		}
	}
}
