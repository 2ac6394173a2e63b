/*
 * Sends a tap that ends over the left or right compound drawable to the listener and consumes it;
 * every other touch goes to the normal EditText handling.
 */
package com.rentetra.android.loginbox.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText that reports a tap on its left or right compound drawable, such as a clear button.
 */
public class CustomEditText extends EditText {

	public interface DrawableClickListener {

		enum DrawablePosition {
			LEFT, RIGHT
		}

		void onClick(DrawablePosition target, CustomEditText editText);
	}

	private DrawableClickListener drawableClickListener;

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawableClickListener(DrawableClickListener listener) {
		drawableClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP is checked, so the down and move events still reach EditText first.
		if (drawableClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
			Drawable[] drawables = getCompoundDrawables();
			// getCompoundDrawables orders its entries left, top, right, bottom, so indexes 0 and 2
			// are the sides.
			Drawable left = drawables[0];
			Drawable right = drawables[2];
			float x = event.getX();
			// Example: with width 300, right padding 10 and a drawable 24 wide, a touch at x of
			// 266 or more counts. Right is tested first, so it wins where the two zones overlap.
			if (right != null && x >= getWidth() - getPaddingRight() - right.getBounds().width()) {
				drawableClickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT, this);
				return true;
			}
			if (left != null && x <= getPaddingLeft() + left.getBounds().width()) {
				drawableClickListener.onClick(DrawableClickListener.DrawablePosition.LEFT, this);
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
