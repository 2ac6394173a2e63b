package com.rentetra.android.loginbox;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.android.vending.billing.IInAppBillingService;
import com.mobeta.android.dslv.DragSortListView;
import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.db.TapletData;
import com.rentetra.android.loginbox.ui.TapletListView;
import com.rentetra.android.loginbox.ui.TapletView;
import com.rentetra.android.loginbox.util.AppStoreUtil;
import com.rentetra.android.loginbox.util.BookmarkHistoryRetriever;
import com.rentetra.android.loginbox.util.PreferencesManager;
import com.rentetra.android.loginbox.util.PurchaseUtil;
import com.rentetra.android.loginbox.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is the adapter between the taplet list and the taplets in the local store
 *
 */
@SuppressWarnings("deprecation")
public class TapletsArrayAdapter extends BaseAdapter implements DragSortListView.DropListener,
													TapletView.OnTapletCheckedChangeListener, Filterable{
	private ViewGroup mRoot;
	private Context mContext;
	private IInAppBillingService mInAppService;
	
	private Filter mFilter;
	private boolean mFilterApplied;
	
	private OnMajorCheckTapletsListener mOnMajorCheckTapletsListener;
	
	private LocalStore localStore = null; 
	//keeps all checked tablets ids
	private Set<Long> tapletsCheckedIdsSet = new HashSet<Long>();
	
	//after filter applied
	private List<Long> mAfterFilterTapletsIds =new ArrayList<Long>();
	
	//last page visited
	private long lastSiteBrowsed;
	
	private boolean alreadySiteVisitCounterExceeded = false;

	
	/**
	 * 
	 * @param context : context 
	 * @param root : A pointer to the root form of the screen, checking if it is in edit mode 
	 */
	public TapletsArrayAdapter(Context context, final ViewGroup root) {
		// The store instance is kept for the adapter's lifetime; every count, item and order
		// lookup below reads it live rather than from a cached list.
		localStore = LocalStore.getInstance(context);
		mRoot = root;
		mContext = context;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * The filtered id list is used only while mFilterApplied is set, so a stale filter result left
	 * in mAfterFilterTapletsIds has no effect on the count once the flag is cleared.
	 */
	public int getCount() {
		int count = getNumOfShownTaplets();
		
		//add count only when we not in edit mode and showRate button show.
		if (!((TapletListView) mRoot).isEditMode() && shouldShowRate()){
			count++;
		}
		return count; 
	}

	public View getView(int pos, View view, ViewGroup viewGroup) {
		TapletView tv = (TapletView) view;
		Object o = getItem(pos);
		TapletData tapletData = o instanceof TapletData?(TapletData)o:null;
		// The last argument is true only for the position just past the shown taplets, the extra
		// rate row. getItem returns a plain Object there, so tapletData is null for that row.
		tv = new TapletView(mContext, tapletData, pos, viewGroup, ((TapletListView) viewGroup).isEditMode(),
				pos == getNumOfShownTaplets());
		tv.setOnTapletCheckedChangeListener(this);
		return tv;
	}

	private boolean shouldShowGiftTaplet() {
		// Gifts are never shown when Util.isPremium returns true or gifts are disabled.
		boolean isFreeUser = Util.isPremium((Activity)mContext, mInAppService);
		if(Util.isDisableGiftTaplet() || isFreeUser){
			return false;
		}
		
		//prevent gift from new users:
		if(Util.getDaysFromInstall(mContext) < 1 && LocalStore.getInstance(mContext).getTapletCount() < AppStoreUtil.getMinTapletsToShowGifts()){
			return false;
		}
		
		//prevent from existing users to see gift over one days:
		long timestampCounter = PurchaseUtil.getTimeOfFirstPurchaseScreen(mContext);
		// The stored first-purchase-screen time is in seconds, so the current time is divided by
		// 1000 and compared to 86400 seconds, one day. A value of 0 or less means the screen was
		// never recorded, and the check is skipped.
		if(timestampCounter > 0 && ((System.currentTimeMillis() / 1000) - timestampCounter) < (24 * 60 * 60)){
			return false;
		}
		
		//Show gift taplet only if user has up to 10 taplets
		if(PurchaseUtil.getNumOfAvailibleSites((Activity)mContext, mInAppService) > 10) {
			return false;
		}
		
		//don't allow user to see gifts taplet more then one time OR after his user delete the gift taplet
		boolean isUserGotGiftTaplet = PurchaseUtil.getUserGiftsTapletPref(mContext) != null;
		boolean isUserDeletedGiftTaplet = PurchaseUtil.getUserDeleteGiftTapletPref(mContext);
		if(isUserGotGiftTaplet || isUserDeletedGiftTaplet){
			return false;
		}
		return true;
	}
	
	/**
	 * Whether the rate item should be appended to the list.
	 */
	public boolean shouldShowRate() {
		boolean isFreeUser = Util.isPremium((Activity)mContext, mInAppService);
		if(isFreeUser){
			return false;
		}
	
		// Once the visit threshold has been crossed, the rate row stays shown for this adapter's
		// lifetime without re-reading counters.
		if(alreadySiteVisitCounterExceeded){
			return true;
		}
		
			int counter = BookmarkHistoryRetriever.getInstance().getCounter(mContext, lastSiteBrowsed);
			int numOfSites = getNumOfDefinedSites();
			//don't show again Rate box if opened in past 5h.
			Date lastDateOopsShown = PreferencesManager.getLastOopsDate(mContext);
			boolean OOPSShownAlready = false;
			if(lastDateOopsShown!=null){
				// 5*60*60*1000 = 18,000,000 ms, five hours since the last rate prompt.
				OOPSShownAlready = System.currentTimeMillis() - lastDateOopsShown.getTime() < 5*60*60*1000;
			}

			// The prompt needs at least 2 stored taplets and more than 3 visits to the last
			// browsed site. Reaching this latches alreadySiteVisitCounterExceeded.
			if(numOfSites >= 2 && counter > 3 && !OOPSShownAlready){
				alreadySiteVisitCounterExceeded = true;
				return true;
			}
		return false;
	}

	/**get lastSiteBrowsed
	 */
	public long getLastSiteBrowsed() {
		return lastSiteBrowsed;
	}
	
	/**
	 * set lastSiteBrowsed
	 * @param lastSiteBrowsed last site browsed  
	 */
	public void setLastSiteBrowsed(long lastSiteBrowsed) {
		// After the latch is set, the browsed site is no longer recorded and no refresh is
		// triggered.
		if(!alreadySiteVisitCounterExceeded){ //prevent raise counter once we raised it.
			this.lastSiteBrowsed = lastSiteBrowsed;
			int counter = BookmarkHistoryRetriever.getInstance().getCounter(mContext, lastSiteBrowsed);
			// A refresh is triggered only past the same visit threshold of more than 3 that
			// shouldShowRate checks, so getCount can add the rate row.
			if(counter > 3){
				notifyDataSetChanged();
			}	
		}
	}
	
	public int getNumOfDefinedSites() {
		return localStore.getTapletCount();
	}

	/**
	 * The taplet rows in the list: the filtered ones while the filter is applied.
	 */
	private int getNumOfShownTaplets() {
		return mAfterFilterTapletsIds != null && mFilterApplied ? mAfterFilterTapletsIds.size() : getNumOfDefinedSites();
	}

	public long getItemId(int pos) {
		return pos;
	}
	
	public long getItemTapletId(int position){
		long tapletId = -1;
		// The filtered list is used only while mFilterApplied is set, as in getCount. Otherwise the
		// stored order is used, and -1 is returned for an out-of-range position.
		if(mAfterFilterTapletsIds != null && mFilterApplied && mAfterFilterTapletsIds.size() > position){
			tapletId = mAfterFilterTapletsIds.get(position);
		}else{
			List<Long> tapletIDs = localStore.getOrderedTapletIDs();
			if(position<0 || position>=tapletIDs.size())
				tapletId = -1;
			else
				tapletId = tapletIDs.get(position);
		}
		return tapletId;
	}

	public Object getItem(int pos) {
		// Positions at or past the shown taplet count, such as the rate row, get a placeholder
		// Object instead of TapletData.
		if ((((TapletListView) mRoot).isEditMode() && pos < getNumOfShownTaplets()) ||
				pos < getNumOfShownTaplets() ){
			TapletData tapletData = localStore.getTapletData(getItemTapletId(pos));
			return tapletData;
		}
		return new Object();
	}
		
	/**
	 * The drop is a swap: the dragged taplet takes dropIndex, and the taplet that was there takes
	 * dragIndex. Both indexes are positions in the stored order, not in a filtered list.
	 */
	public void drop(int dragIndex, int dropIndex) {
		//swap taplets order in some position, we use drag n drop  
		List<Long> tapletIDs = localStore.getOrderedTapletIDs();
		TapletData sourceTaplet = localStore.getTapletData(tapletIDs.get(dragIndex));
		TapletData distTaplet = localStore.getTapletData(tapletIDs.get(dropIndex));
		
		localStore.updateTapletOrder(sourceTaplet.getTid(), dropIndex, distTaplet.getTid(), dragIndex);
		notifyDataSetChanged();
	}

	public void deleteAllCheckedTaplets(){
		// Deletion runs on a pool thread, so the listener below is notified before the deletes
		// finish. The pool deletes a copy of the checked ids, and the set starts empty again.
		final List<Long> checkedIds = new ArrayList<Long>(tapletsCheckedIdsSet);
		tapletsCheckedIdsSet.clear();
		Util.executeRunnableOnPool(new Runnable() {
			
			@Override
			public void run() {
				for(Long tapletId: checkedIds){
					localStore.deleteTaplet(tapletId);	
				}
			}
		});
		//update No checked taplet for buttons
		mOnMajorCheckTapletsListener.noTapletChecked();
		
		
	}
	
	/**
	 * The listener must be set before any check change, because it is called on every change. It
	 * gets noTapletChecked when the set is empty and firstTapletChecked otherwise.
	 */
	public void tapletCheckedChanged(long tapletId, boolean isChecked) {
		if(isChecked && !tapletsCheckedIdsSet.contains(tapletId)){
			tapletsCheckedIdsSet.add(tapletId);
		}
		if(!isChecked && tapletsCheckedIdsSet.contains(tapletId)){
			tapletsCheckedIdsSet.remove(tapletId);
		}
		if(tapletsCheckedIdsSet.size() == 0){
			mOnMajorCheckTapletsListener.noTapletChecked();
		}else{
			mOnMajorCheckTapletsListener.firstTapletChecked();
		}
	}
	
	public boolean ismFilterApplied() {
		return mFilterApplied;
	}

	public void setmFilterApplied(boolean mFilterApplied) {
		this.mFilterApplied = mFilterApplied;
	}

	/**
	 * search for user saved requests by url to search the text in each taplet.
	 * 
	 *
	 */
	private class TapletsFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults filterResults = new FilterResults();
			// A null or empty query returns every id in the stored order.
			if (prefix != null && prefix.length() != 0) {
				String filterString = prefix.toString().toLowerCase();
				 // local store taplets
				ArrayList<Long> allValues = new ArrayList<Long>( localStore.getOrderedTapletIDs());
                int count = allValues.size();
                ArrayList<Long> nlist = new ArrayList<Long>();
                for (int i = 0; i < count; i++) {
					Long tapletId = allValues.get(i);
					TapletData tapletData = localStore.getTapletData(tapletId);
                    // Each taplet is expected to have at least one request, and only the first
                    // request's URL is searched. Both the query and the URL are lowercased.
                    String value = tapletData.getRequests().get(0).getUrl().toLowerCase(); // by url
                    // A match is either a URL starting with the query or any space-separated part
                    // of it containing the query.
                    if(value.startsWith(filterString)){
                    	nlist.add(tapletId);
                    }else{
                        String valueWithSpace = value;
                        String[] words = valueWithSpace.split(" ");
                        int wordCount = words.length;		                        
                        for(int j=0; j < wordCount; j++) {
                            if(words[j].contains(filterString)){
                            	nlist.add(tapletId);
                            	break;
                            }
                            
                        }
                    }
					
				}
                filterResults.values = nlist;
                filterResults.count = nlist.size();
			}else{
                final ArrayList<Long> unfiltredlist = new ArrayList<Long>( localStore.getOrderedTapletIDs());
                filterResults.values = unfiltredlist;
                filterResults.count = unfiltredlist.size();
                
			}
			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence prefix, FilterResults filterResults) {
			mAfterFilterTapletsIds = (ArrayList<Long>) filterResults.values;
            // An empty result invalidates the list rather than just refreshing it.
            if (filterResults.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
				
			
		}
		
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null)
            mFilter = new TapletsFilter();
        return mFilter;
	}

	public void setOnMajorCheckTapletsListener(OnMajorCheckTapletsListener onMajorCheckTapletsListener) {
		this.mOnMajorCheckTapletsListener = onMajorCheckTapletsListener;
	}
	
	public interface OnMajorCheckTapletsListener{
		public void firstTapletChecked();
		public void noTapletChecked();
	}

	public IInAppBillingService getmInAppService() {
		return mInAppService;
	}

	public void setmInAppService(IInAppBillingService mInAppService) {
		this.mInAppService = mInAppService;
	}
	
}
