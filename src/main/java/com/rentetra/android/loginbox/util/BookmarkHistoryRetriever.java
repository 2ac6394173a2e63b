/*
 * Keeps a per-bookmark counter in preferences under the key bid_counter_<id>, for example
 * bid_counter_42. getCounter reads it on the calling thread, while incrementCounter reads and
 * writes it later on a pool thread. An id of 0 always reads as 0.
 */
package com.rentetra.android.loginbox.util;

import android.content.Context;

public class BookmarkHistoryRetriever {
	
	private static BookmarkHistoryRetriever instance;

	public static BookmarkHistoryRetriever getInstance() {
		if (instance == null) {
			instance = new BookmarkHistoryRetriever();
		}
		
		return instance;
	};
	
	public int getCounter(final Context context, final long bid) {
		
		if (bid == 0) {
			return 0;
		}

		int counter = PreferencesManager.intValueForKey(context, getKeyName(bid));
		
		return counter;
	}

	public void incrementCounter(final Context context, final long bid) {
		
		 Runnable run = new Runnable() {
			public void run() {

				int counter = getCounter(context, bid);
				
				counter++;

				PreferencesManager.setIntValue(context, getKeyName(bid), counter);
			}
		};
		
		Util.executeRunnableOnPool(run);
	}
	
	private String getKeyName(final long bid)
	{
		return String.format("bid_counter_%d", bid);
	}
}
