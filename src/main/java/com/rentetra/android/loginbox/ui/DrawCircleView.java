/*
 * Draws a row of four red circles across the view, filling as many from the left as numOfFilled
 * says and outlining the rest; setNumOfFilled stores the count and requests a redraw.
 */
package com.rentetra.android.loginbox.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Shows the passcode progress as four circles, one filled per entered digit.
 * 
 */
@SuppressLint({ "DrawAllocation", "ViewConstructor" })
public class DrawCircleView extends View {

	Paint pFill = new Paint();

	Paint pEmpty = new Paint();

	int numOfFilled = 0;

	int mX;

	int mY;

	int mXgap;

	public DrawCircleView(int x, int y, int xGap, Context mContext) {

		super(mContext);

		mX = x;
		mY = y;

		mXgap = xGap;

		pFill.setColor(Color.RED);
		pFill.setStyle(Paint.Style.FILL);
		pEmpty.setColor(Color.RED);
		pEmpty.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final float circleLayoutHeight = this.getHeight();
		final float circleLayoutWidth = this.getWidth();

		// Circle size and spacing scale with the measured width: width 280 gives radius 10,
		// centers at 50, 110, 170 and 230, and a 40 px margin at each end.
		final float radius = circleLayoutWidth / 28f;
		final float leftGap = radius * 5f;
		final float gapOfCircleCenter = radius * 6f;

		for (int i = 0; i < 4; i++) {
			Paint p = pEmpty;
			// A count of 4 or more fills every circle; 0 or less fills none.
			if (i < this.getNumOfFilled())
				p = pFill;
			float nextCircleCenter = leftGap + i * gapOfCircleCenter;
			canvas.drawCircle(nextCircleCenter, circleLayoutHeight / 2, radius, p);
		}

		invalidate();
	}

	public int getNumOfFilled() {
		return numOfFilled;
	}

	public void setNumOfFilled(int numOfFilled) {
		this.numOfFilled = numOfFilled;

		invalidate();
	}
}
