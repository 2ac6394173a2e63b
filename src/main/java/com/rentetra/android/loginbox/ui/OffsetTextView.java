/*
 * A TextView whose overrides pass straight through to TextView, apart from
 * getExtendedPaddingBottom, which is reported 3 pixels smaller.
 */
package com.rentetra.android.loginbox.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView whose extended bottom padding is reduced by 3 pixels.
 * 
 */
public class OffsetTextView extends TextView {

	Paint p = new Paint();
	Rect bounds = new Rect();

	public OffsetTextView(Context context) {
		super(context);
		createBottomDrawable();
	}

	public OffsetTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createBottomDrawable();
	}

	public OffsetTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void createBottomDrawable() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@SuppressWarnings("deprecation")
	@Override
	public int getExtendedPaddingBottom() {
		// The 3 is raw pixels, not dp, so its visual effect shrinks on denser screens; nothing
		// clamps the result, so a padding of 0 reports -3 and 10 reports 7.
		return super.getExtendedPaddingBottom() - 3;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
