/*
 * Dims a frame of the given width and height, all except one clear square of 144 dp that the user
 * drags to choose a crop area. The square sits in a middle row between a dimmed strip on each
 * side, with dimmed bands above and below. Dragging the square resizes those four dimmed views,
 * and that is what moves the square. All sizes live in the child views' LayoutParams, which the
 * touch listener edits in place. getCroppedRectandle reads the square's position once layout has
 * run.
 */
package com.rentetra.android.loginbox.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ThumbnailDimmedView extends LinearLayout {

    private LinearLayout mEastLayout;
    private LinearLayout mWestLayout;
    private LinearLayout mNorthLayout;
    private LinearLayout mSouthLayout;
    private LinearLayout mTransparentLayout;
    private LinearLayout mMiddleLayout;
    /**
     * Side of the clear square in pixels; every clamp keeps a dimmed view no larger than the frame
     * size minus this.
     */
    private int squareSize;

    private static final int CROP_EDIT_THUMBNAIL_SIZE = 144;
   

    public ThumbnailDimmedView(Context context, int width, int height) {
        super(context);

        setOrientation(VERTICAL);


        // At density 2.0 this is 144 * 2 + 0.5, truncated to 288 px.
        squareSize = getSizeInDP(CROP_EDIT_THUMBNAIL_SIZE);
        int frameWidth  = width;
        int frameHeight = height;

        
        // The top band starts at height 0, so the square starts at the top edge. The band's height
        // is always the square's vertical offset.
        mNorthLayout = new LinearLayout(context);
        mNorthLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0));
        setNonTransparentBackground(mNorthLayout);
        addView(mNorthLayout);

        mMiddleLayout = new LinearLayout(context);
        mMiddleLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, squareSize));
        mMiddleLayout.setOrientation(HORIZONTAL);

        // mEastLayout is added to the row first, so it is the dimmed strip left of the square. Its
        // width starts at 0 and equals the square's horizontal offset.
        mEastLayout = new LinearLayout(context);
        mEastLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0, squareSize));
        setNonTransparentBackground(mEastLayout);
        mMiddleLayout.addView(mEastLayout);

        
        mTransparentLayout = new LinearLayout(context);
        mTransparentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                squareSize, squareSize));
        mTransparentLayout.setOrientation(HORIZONTAL);
        mTransparentLayout.setMinimumHeight(squareSize);
        mTransparentLayout.setMinimumWidth(squareSize);
        mTransparentLayout.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mMiddleLayout.addView(mTransparentLayout);

        // mWestLayout fills the row to the right of the square; for example, 720 - 288 = 432 px
        // for a 720 px frame at density 2.0.
        mWestLayout = new LinearLayout(context);
        mWestLayout.setLayoutParams(new LinearLayout.LayoutParams(
                frameWidth - squareSize, squareSize));
        setNonTransparentBackground(mWestLayout);
        mMiddleLayout.addView(mWestLayout);               

        addView(mMiddleLayout);

        // The bottom band takes the height left under the square, so the bands and the square
        // together fill the frame.
        mSouthLayout = new LinearLayout(context);
        mSouthLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, frameHeight - squareSize));
        setNonTransparentBackground(mSouthLayout);
        addView(mSouthLayout);

        // Only the clear square listens for touches, so a drag must start on it.
        mTransparentLayout.setOnTouchListener(new FrameOnTouchListener(mTransparentLayout));
    }
    
    private void setNonTransparentBackground(View view) {
        // Black at 80% opacity dims everything outside the square, while the transparent square
        // shows what lies behind this view.
        view.setAlpha(0.8f);
        view.setBackgroundColor(Color.BLACK);
    }
    
    /**
     * Multiplies by the display density and rounds to the nearest pixel.
     */
    private int getSizeInDP(int sizeInPx) {
        final float scale = getResources().getDisplayMetrics().density;
        int sizeInDp = (int) (sizeInPx * scale + 0.5f);   
        return sizeInDp;
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
    
    /**
     * Left comes from the square's x inside the middle row and top from the middle row's y; the
     * size is the square's.
     */
    public Rect getCroppedRectandle() {
        Rect retValue = new Rect();
        retValue.left = (int) mTransparentLayout.getX();
        retValue.top = (int) ((View)mTransparentLayout.getParent()).getY();
        retValue.right = retValue.left + squareSize;
        retValue.bottom = retValue.top + squareSize;
        return retValue;
    }

    
    /**
     * Moves the clear square by resizing the dimmed views around it, based on where the finger
     * touches inside the square.
     */
    public class FrameOnTouchListener implements OnTouchListener {
        private View mView;
        
        private int dx = 0;
        private int dy = 0;
        /**
         * Starts at construction time, so touches in the first 200 ms after the listener is made
         * are dropped as well.
         */
        private long lastTimeMoved = System.currentTimeMillis();
        private final long TIME_THRESHOLD = 200;

        public FrameOnTouchListener(View view) {
            mView = view;
        }
        
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Time throttling of drag events
            long currentTime = System.currentTimeMillis();
            // Any event within 200 ms of the last handled one is consumed and ignored, down and up
            // included, so resizing happens at most five times a second.
            if(currentTime - TIME_THRESHOLD < lastTimeMoved){
                return true;
            }
            lastTimeMoved   = currentTime; 
            switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dx = mEastLayout.getLayoutParams().width;
                dy = mNorthLayout.getLayoutParams().height;
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // x and y are measured from the square's own top-left corner.
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                
                final int viewWidth = view.getWidth(),
                viewHight = view.getHeight();
                
                // The square's grandparent is this whole view, so these values are the frame's
                // full width and height.
                int newViewWidth = ((View)view.getParent().getParent()).getWidth();
                int newViewHeight = ((View)view.getParent().getParent()).getHeight();
                
                // Subtracting half the square makes the delta zero when the finger is at the
                // square's centre. With a 288 px square, a touch at x 200 gives 200 - 144 = 56, so
                // the square shifts 56 px right.
                x -= viewWidth / 2;
                y -= viewHight / 2;
                
                int xDelta = x;
                int yDelta = y;
                
                // If the shifted square would pass the frame's right edge, x is pinned to the last
                // position that fits. The delta then becomes the distance from the square's
                // current x to that position.
                if ((x + viewWidth) > newViewWidth) {
                    x = newViewWidth - viewWidth; 
                    xDelta = x - (int) view.getX();
                }
                
                // Same check for the bottom edge; the square's current top is taken from the
                // middle row's y.
                if ((y + viewHight) > newViewHeight) {
                    y = newViewHeight - viewHight;
                    yDelta = y - (int) ((View)view.getParent()).getY();
                }
               
                // The top and bottom bands change by opposite amounts, and so do the left and
                // right strips, so the square moves while the frame keeps its size. Each of the
                // four sizes is clamped to the range 0 through frame size minus square side.
                mNorthLayout.getLayoutParams().height = mNorthLayout.getLayoutParams().height + yDelta;
                if (mNorthLayout.getLayoutParams().height < 0 ){
                    mNorthLayout.getLayoutParams().height = 0;
                }
                
                if (mNorthLayout.getLayoutParams().height > newViewHeight - squareSize) {
                	mNorthLayout.getLayoutParams().height = newViewHeight - squareSize;
                }
                
                mEastLayout.getLayoutParams().width = mEastLayout.getLayoutParams().width + xDelta;
                if (mEastLayout.getLayoutParams().width < 0) {
                    mEastLayout.getLayoutParams().width = 0;
                }
                if (mEastLayout.getLayoutParams().width > newViewWidth - squareSize) {
                    mEastLayout.getLayoutParams().width = newViewWidth - squareSize;
                }
                
                mWestLayout.getLayoutParams().width = mWestLayout.getLayoutParams().width - xDelta;
                if (mWestLayout.getLayoutParams().width < 0) {
                    mWestLayout.getLayoutParams().width = 0;
                }
                if (mWestLayout.getLayoutParams().width > newViewWidth - squareSize) {
                    mWestLayout.getLayoutParams().width = newViewWidth - squareSize;
                }
                            
                mSouthLayout.getLayoutParams().height = mSouthLayout.getLayoutParams().height - yDelta;

            	
                if (mSouthLayout.getLayoutParams().height < 0) {
                	mSouthLayout.getLayoutParams().height = 0;
                }
                if (mSouthLayout.getLayoutParams().height > newViewHeight - squareSize) {
                	mSouthLayout.getLayoutParams().height = newViewHeight- squareSize;
                }
                
                mNorthLayout.invalidate();
                mMiddleLayout.invalidate();
                mEastLayout.invalidate();
                mTransparentLayout.invalidate();
                mWestLayout.invalidate();
                mSouthLayout.invalidate();
                
                
                // The LayoutParams were edited in place, so a new layout pass must be requested
                // for the sizes to take effect; invalidate alone only redraws.
                mMiddleLayout.forceLayout();
                mMiddleLayout.requestLayout();
                
                invalidate();
                forceLayout();
                requestLayout();
  
                break;
            default:
                break;
            }
            // Returning true for every event keeps the rest of the gesture coming to this
            // listener.
            return true;
        }
    }

}
