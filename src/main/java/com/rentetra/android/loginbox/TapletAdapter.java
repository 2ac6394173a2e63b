/*
 * A deprecated list adapter that shows a window of taplets from LocalStore, starting at
 * mImageOffset and holding at most mImageCount rows. getCount trims the window to what the store
 * holds. getView builds a TapletView for the store's ordered id at offset plus position, or
 * returns a recycled view unchanged.
 */
package com.rentetra.android.loginbox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.ui.TapletView;

@Deprecated
public class TapletAdapter extends BaseAdapter implements ListAdapter {

    /**
     * Index of the first row's taplet in the store's ordered id list.
     */
    private int mImageOffset = 0;
    private int mImageCount = -1;
    private int mCellWidth = -1;
    private int mCellHeight = -1;
    boolean mPhoneMode = false;
    /**
     * Only stored and returned through its accessors here.
     */
    boolean addTapletEnabled;

    private TapletMainListActivity mContext;

    public TapletAdapter(TapletMainListActivity context,int imageOffset ,int imageCount,int cellWidth ,int cellHeight ,boolean phoneMode) {
		mContext = context;
		mImageOffset = imageOffset ;
		mImageCount = imageCount;
		mCellWidth = cellWidth;
		mCellHeight = cellHeight;
		mPhoneMode = phoneMode;
    }

    @Override
	public int getCount() {
    	// Example: offset 10, window 6, 13 taplets in the store gives 16 >= 13, so the count is 3.
    	// With 20 taplets it stays 6. An offset of 15 with 13 taplets gives -2.
    	int count = mImageCount;
        LocalStore localStore = LocalStore.getInstance( mContext );
      	int tapletsCount = localStore.getTapletCount();
        if( mImageOffset + mImageCount >= tapletsCount ){
    	    count =  tapletsCount - mImageOffset;
        }
        return count;
    }
    
    public int getTapletCount(){
       LocalStore localStore = LocalStore.getInstance( mContext );
  	   int tapletsCount = localStore.getTapletCount();
  	   return tapletsCount;
    }

    @Override
	public Object getItem(int position) {
        // Rows carry no item object and every id is 0.
        return null;
    }

    @Override
	public long getItemId(int position) {
        return 0;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        int orientation = mContext.getResources().getConfiguration().orientation;
        TapletView tapletThumbs = null;
        // Maps a row to its store index; offset 10 and position 2 give index 12.
        int count = position + mImageOffset;
            
		int parentHeight = parent.getLayoutParams().height;
		int parentWidth =  parent.getLayoutParams().width;
        // A recycled view is returned as it is; otherwise a row is made for the taplet at this
        // position of the store.
        if( convertView != null ) {
        	tapletThumbs = (TapletView) convertView;
        } else {
        	LocalStore localStore = LocalStore.getInstance( mContext );
        	// The ordered id at that index is resolved to its data, and the index and parent are
        	// passed to the view.
        	tapletThumbs = new TapletView(mContext, localStore.getTapletData(localStore.getOrderedTapletIDs().get(count)), count, parent, false, false);
        }
     
       return tapletThumbs;
    }
    
	public boolean isAddTapletEnabled() {
		return addTapletEnabled;
	}

	public void setAddTapletEnabled(boolean addTapletEnabled) {
		this.addTapletEnabled = addTapletEnabled;
	}

}
