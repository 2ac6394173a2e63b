/*
 * A plain View that paints a white left-pointing chevron centered in its bounds, with arm length
 * and stroke width fixed in dp by the constructor.
 */
package com.rentetra.android.loginbox.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.rentetra.android.loginbox.util.UITheme;

/**
 * A button that draws a left-pointing arrow.
 * 
 */
public class ArrowButton extends View {
	Context mContext;
	private int line = 0;
	private int stroke = 0;
	private int centerX, centerY, radius;
	private double arrHeading, arrLength;

	public ArrowButton(Context context) {
		super(context);
		this.mContext = context;

		line = UITheme.dpToPx(context, 5);
		stroke = UITheme.dpToPx(context, 1);
	}

	/**
	 * Views inflated from XML get 8 dp arms and a 3 dp stroke, against 5 dp and 1 dp for views
	 * built in code.
	 */
	public ArrowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		line = UITheme.dpToPx(context, 8);
		stroke = UITheme.dpToPx(context, 3);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
		p.setColor(this.getResources().getColor(android.R.color.transparent));
		canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), p);

		// The tip sits one arm length left of center and both arms end on the center column; at
		// 100 by 60 px with a 10 px arm, the tip is (40, 30) and the arms end at (50, 20) and (50,
		// 40).
		int x = this.getWidth() / 2 - line;
		int y = this.getHeight() / 2;

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.WHITE);

		Path path = new Path();
		path.moveTo(x, y);
		path.lineTo(x + line, y - line);

		path.moveTo(x, y);
		path.lineTo(x + line, y + line);

		canvas.drawPath(path, paint);
	}

	private int[] findArrowPos(double length, double angle) {
		int pos[] = new int[2];
		double angRadiance = Math.toRadians(angle);

		pos[0] = centerX + (int) (Math.cos(angRadiance) * length);
		pos[1] = centerY + (int) (Math.sin(angRadiance) * length);
		return pos;
	}
}
