/*
 * Shows a taplet's saved preview image with a ThumbnailDimmedView laid over it, and cuts the
 * marked region out of that preview to store as the taplet's thumbnail. setTapletData must be
 * called before the view is created, because onCreateView loads the preview by the taplet's id.
 * saveCroppedBitMap reads the rectangle from the dimmed view, reloads the full preview and fits
 * the rectangle inside it. It then saves the crop through ThumbnailRetriever and logs the outcome
 * with Tracker.
 */
package com.rentetra.android.loginbox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentetra.android.loginbox.db.TapletData;
import com.rentetra.android.loginbox.ui.AbstractFragment;
import com.rentetra.android.loginbox.ui.ThumbnailDimmedView;
import com.rentetra.android.loginbox.util.ThumbnailRetriever;
import com.rentetra.android.loginbox.util.Tracker;

public class EditThumbnailFragment extends AbstractFragment {

	private FrameLayout mainThumbnailSettingsView = null;
	private ImageView thumbnailImageView;
	private ThumbnailDimmedView thumbnailDimmedView;
	private TapletData mTapletData;
	private boolean thumbnailPickerSet;

	// do not delete. It is required for android OS to re-create instance of
	// fragment properly on orientation changed
	public EditThumbnailFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainThumbnailSettingsView = (FrameLayout) inflater.inflate(
				R.layout.edit_thumbnail_fragment, container, false);

		TextView tapletNameText = (TextView) getActivity().findViewById(
				R.id.tapletNameText);

		tapletNameText.setText(R.string.thumbnailEditorTitle);

		thumbnailImageView = (ImageView) mainThumbnailSettingsView
				.findViewById(R.id.thumbnailEditImage);
		

		thumbnailImageView.setImageBitmap(getBitmapForTID());


		// The overlay is sized from the container's measured size, so the container must be
		// non-null and already measured. It is inserted at child index 1 of the frame, above the
		// first child.
		thumbnailDimmedView = new ThumbnailDimmedView(getActivity(), container.getMeasuredWidth(), container.getMeasuredHeight());

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		thumbnailDimmedView.setLayoutParams(layoutParams);
		
		mainThumbnailSettingsView.addView(thumbnailDimmedView, 1);

		return mainThumbnailSettingsView;
	}

	private Bitmap getBitmapForTID() {
		return ThumbnailRetriever.getInstance().getSavedPreviewForID(this.mTapletData.getTid(),getActivity());
	}

	public void launchThumbnailOpaqueLayer(Activity act) {
	
	}

	@Override
	public void onStart() {
		super.onStart();

		// thumbnailPickerSet limits launchThumbnailOpaqueLayer to the first onStart of this
		// instance.
		if (!thumbnailPickerSet)
			launchThumbnailOpaqueLayer(getActivity());
		thumbnailPickerSet = true;
	}

	private int getSizeInDP(int size) {
		final float density = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 at density 1.5 gives 4.5 +
		// 0.5, so 5.
		int sizeInDp = (int) (size * density + 0.5f);
		return sizeInDp;
	}

	public TapletData getTapletData() {
		return mTapletData;
	}

	public void setTapletData(TapletData tapletData) {
		this.mTapletData = tapletData;
	}

	/**
	 * The crop rectangle is shifted back inside the bitmap when it runs past the right or bottom
	 * edge, then clamped at zero; it keeps its size unless the bitmap is smaller.
	 */
	public Bitmap saveCroppedBitMap() {
		Rect rectandle = thumbnailDimmedView.getCroppedRectandle();
		Bitmap fullBitmap = getBitmapForTID();
		
		// Example with a 100x80 preview and a rectangle left 60, top 10, right 120, bottom 50. The
		// horizontal offset is 20, so x becomes 40 and width is min(60, 60) = 60. y stays 10 and
		// height is min(40, 70) = 40.
		int leftBottomCorVertOffset = 0;
		if(rectandle.bottom > fullBitmap.getHeight())
			leftBottomCorVertOffset = rectandle.bottom - fullBitmap.getHeight();
		
		int leftBottomCorHorOffset = 0;
		if(rectandle.right > fullBitmap.getWidth())
			leftBottomCorHorOffset = rectandle.right - fullBitmap.getWidth();
		
		// create new bitmap with the croppedRectandle
		int x = rectandle.left - leftBottomCorHorOffset;
		x = x <= 0 ? 0 : x;
		
		int y = rectandle.top - leftBottomCorVertOffset;
		y = y <= 0 ? 0 : y;
		
		int width = Math.min(rectandle.right - rectandle.left, fullBitmap.getWidth() - x);
		width = width <= 0 ? 0 : width;
		
		int height = Math.min(rectandle.bottom - rectandle.top, fullBitmap.getHeight() - y);
		height = height <= 0 ? 0 : height;
		
		Bitmap croppedBmp = null;
		// A zero width or height skips createBitmap and the save. It logs the failure with both
		// sizes, and the method returns null.
		if( width != 0 && height != 0 ){
			croppedBmp = Bitmap.createBitmap(fullBitmap, x, y, width, height);
			// save it as the taplet thumbnail
			ThumbnailRetriever.getInstance().saveThumbnailImage(croppedBmp, mTapletData.getTid(), getActivity());
			Tracker.trackEventWithCategory(getActivity(), "Edit thumbnail", "on save", mTapletData.getDisplayUrl(), 0L);
		}
		else{
			Tracker.trackEventWithCategory(getActivity(), "Edit thumbnail", "Failed height " + height + " width " + width, mTapletData.getDisplayUrl(), 0L);
		}
		
	
		return croppedBmp;
	}

	@Override
	public void resetMainView() {
		if(mainThumbnailSettingsView != null){
			mainThumbnailSettingsView.removeAllViews();
		}		
	}	

}
