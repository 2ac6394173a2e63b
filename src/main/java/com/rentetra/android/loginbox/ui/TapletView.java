/*
 * Builds one row of the taplet list from a TapletData. It inflates the app-rate layout when app
 * rating is asked for with no data, and the regular row layout otherwise. It then fills in the
 * title and URL, sets the font and starts a task that loads the thumbnail. Edit mode shows a
 * checkbox and a drag handle and narrows the text, and each checkbox change is reported to the
 * registered listener with the taplet's ID. Calling setEditMode after construction reapplies the
 * mode to the row's views at once.
 */
package com.rentetra.android.loginbox.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentetra.android.loginbox.R;
import com.rentetra.android.loginbox.db.TapletData;
import com.rentetra.android.loginbox.util.ThumbnailRetriever;
import com.rentetra.android.loginbox.util.Util;

/**
 * Holds Taplet row views
 * 
 */
public class TapletView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {
    private TextView mUrlView;
    private TextView mTitleView;
    private ImageView mImageView;
    private CheckBox mCheckBox;
    public boolean isEditMode() {
        return mEditMode;
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        // Reapplies the flag to the views right away; resetEditMode skips this when the checkbox
        // or the drag handle is missing.
        this.resetEditMode();
    }

    private boolean mEditMode;
    private Context mContext;
    private RelativeLayout mDragImageWrapper;
    private TextView mTapletTitleRate;
    private TextView mTapletTitleExplanation;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private TapletData mTapletData;
    /**
     * Must be set before the checkbox can be toggled, because onCheckedChanged calls it directly.
     */
    private OnTapletCheckedChangeListener mTapletChangedListener;
    private int mPosition;

    public TapletView(Context context, TapletData tapletData, int position, ViewGroup root, boolean editMode, boolean appRating) {
        super(context);
        View childView;
        // The app-rate layout is chosen only when appRating is true and there is no taplet data;
        // any row with data gets the regular layout.
        if (appRating  && tapletData == null) {
            childView = ((Activity)context).getLayoutInflater().inflate(R.layout.taplet_list_row_app_rate_layout,null);
        } else {
            childView = ((Activity)context).getLayoutInflater().inflate(R.layout.taplet_list_row_layout,null);    
        }
     
        addView(childView);
        mTapletData = tapletData;
        mPosition = position;
        mContext = context;
        mEditMode = editMode;
        if (mTapletData != null) { // Make sure we are not in the app rating case
            // The cache call for the first request's URL is handed to Util.executeRunnableOnPool
            // rather than run inline. A taplet with no requests caches nothing.
            Util.executeRunnableOnPool(new Runnable() {
                @Override
                public void run() {
                    if (mTapletData.getRequests() != null && mTapletData.getRequests().size() > 0) {
                        // Cache the thumbnail in advance
                        ThumbnailRetriever.getInstance().cacheThumbnail(mTapletData.getTid(),
                                mTapletData.getRequests().get(0).getUrl(),
                                context);
                    }
                    
                }
            });     
           
        }
        // Build UI
        rebuildTaplet();
    }

    private void rebuildTaplet(){
        // Every view found here is null-checked before use, so a layout lacking one of these IDs
        // still builds.
        mImageView = (ImageView) findViewById(R.id.taplet_image);
        mTitleView = (TextView) findViewById(R.id.taplet_title);
        mUrlView = (TextView) findViewById(R.id.taplet_url);
        mTapletTitleRate = (TextView) findViewById(R.id.taplet_title_rate);
        mTapletTitleExplanation = (TextView) findViewById(R.id.taplet_title_explanation);
       
        mCheckBox = (CheckBox) findViewById(R.id.taplet_row_checkbox);
        if (mCheckBox != null) {
            mCheckBox.setOnCheckedChangeListener(this);     
        }
       
        mDragImageWrapper = (RelativeLayout)findViewById(R.id.drag_handle);
        // Runs only after the checkbox and drag handle have been looked up, since it acts only
        // when both exist.
        resetEditMode();

        String title = null;
        String url = null;
        
        if (mTapletData != null && mTapletData.getTitle() != null) {
            title = mTapletData.getTitle();
        }
        // The URL is shown only for a taplet with at least one request. Otherwise url stays null
        // and the URL view shows empty text.
        if (mTapletData != null && mTapletData.getRequests() != null && mTapletData.getRequests().size() > 0 ) {
            url = mTapletData.getDisplayUrl();
        }


        // The font is loaded from the app's assets on every rebuild and applied to whichever of
        // the four text views exist.
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(),"fonts/HelveticaNeueLTStd-Lt.otf");
        if (mUrlView != null) {
            mUrlView.setText(url);
            mUrlView.setTypeface(typeface);   
        }
        if (mTitleView != null) {
            mTitleView.setText(title);
            mTitleView.setTypeface(typeface);
        }

        if (mTapletTitleRate != null) {
            mTapletTitleRate.setTypeface(typeface);
        }

        if (mTapletTitleExplanation != null) {
            mTapletTitleExplanation.setTypeface(typeface);
        }
        if (mImageView != null) {
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (mTapletData != null){
                // The thumbnail is loaded by a task on Util's executor and set on the image view
                // when the task finishes. Here url is null when the taplet has no requests.
                RetrieveThumbnailTask retrieveThumbnailTask = new RetrieveThumbnailTask(mTapletData.getTid(), url, mContext, mImageView);
                retrieveThumbnailTask.executeOnExecutor(Util.getExecuter(), (Void[])null);    
            } else {
                Log.e("TapletView", "No taplet ID");
            }
            
        }
    }

    public interface OnTapletCheckedChangeListener {
        public void tapletCheckedChanged(long tapletId, boolean isChecked);
    }

    public void setOnTapletCheckedChangeListener(OnTapletCheckedChangeListener listener){
        mTapletChangedListener = listener;
    }

    /**
     * Converts dp to pixels by multiplying by the display density and rounding to the nearest
     * pixel; for example, 150 at density 2.0 gives 300.
     */
    private int getScaledPixels(int picDPS) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        int pixels = (int) (picDPS * scale + 0.5f);
        return pixels;
    }

    private void resetEditMode() {
        // Does nothing unless both the checkbox and the drag handle were found in the inflated
        // layout.
        if (mCheckBox != null && mDragImageWrapper != null) {
            // Leaving edit mode unchecks the box. If the box was checked, this fires
            // onCheckedChanged with false, so the listener hears about that taplet.
            if (mEditMode == true) {
                mCheckBox.setVisibility(View.VISIBLE);
                mDragImageWrapper.setVisibility(View.VISIBLE);
                // The left padding is 10 raw pixels and is not scaled by density. The width caps
                // below are 150 dp, for example 450 px at density 3.0.
                mDragImageWrapper.setPadding(10,0,0,0);

                // Make room for the drag drawer
                mTitleView.setMaxWidth(getScaledPixels(150));
                mUrlView.setMaxWidth(getScaledPixels(150));
            } else {
                // Checks end with edit mode, so none is left for a later delete.
                mCheckBox.setChecked(false);
                mCheckBox.setVisibility(View.GONE);
                mDragImageWrapper.setVisibility(View.GONE);
                mTitleView.setMaxWidth(Integer.MAX_VALUE);
                mUrlView.setMaxWidth(Integer.MAX_VALUE);
            }
            invalidate();
        }

    }

    /**
     * Loads a thumbnail through ThumbnailRetriever on a worker thread and hands the result to the
     * image view it was given.
     */
    public class RetrieveThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView mThumbnailImageView;
        private Context mContext;
        private long mTapletId;
        private String mUrl;

        /***
         * 
         * @param tapletId             - the taplet ID used for caching
         * @param url                  - the url being cached
         * @param context              - the activity context
         * @param thumbnailImageView   - the image view
         */
        public RetrieveThumbnailTask(long tapletId, String url, Context context,
                ImageView thumbnailImageView) {
            mTapletId = tapletId;
            mUrl = url;
            mContext = context;
            this.mThumbnailImageView = thumbnailImageView;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Runs on the executor thread, so the retriever call can block without stalling the
            // UI.
            Bitmap croppedBitmap = ThumbnailRetriever.getInstance().getThumbnail( mTapletId, mUrl, mContext);
            return croppedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // onPostExecute runs on the UI thread, which is where the image view may be changed.
            mThumbnailImageView.setImageBitmap(result);
        }
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public TextView getUrlView() {
        return mUrlView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reports the taplet's ID, not the row position, along with the new checked state.
        mTapletChangedListener.tapletCheckedChanged(mTapletData.getTid(), isChecked );

    }
}
