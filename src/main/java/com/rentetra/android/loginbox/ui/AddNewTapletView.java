/*
 * A LinearLayout tile that holds a centered "+" TextView sized to the given width and height, with
 * a thin gray circle outline drawn around it.
 */
package com.rentetra.android.loginbox.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class AddNewTapletView extends LinearLayout{

    Paint pEmpty = new Paint();

    int numOfFilled = 0;

    int mX;

    int mY;
    
    public AddNewTapletView(int x, int y, Context mContext) {
        
        super(mContext);
        // ViewGroups skip onDraw by default; without this the circle would not be drawn.
        this.setWillNotDraw(false);
        
        mX = x;
        mY = y;

        pEmpty.setColor(Color.GRAY);
        pEmpty.setStyle(Paint.Style.STROKE);
        pEmpty.setStrokeWidth(2f);
        
        TextView plusSign = new TextView(mContext);
        plusSign.setText("+");
        plusSign.setTextSize(36f);
        plusSign.setLayoutParams(new LinearLayout.LayoutParams(x, y));
        plusSign.setGravity(Gravity.CENTER);
        addView(plusSign);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        float circleLayoutHeight = mY;
        final float circleLayoutWidth = mX;
                
        // Sizes come from the constructor's x and y, not from the measured view; with x 300 and y
        // 120 the circle has radius 20 and its center is at (150, 60).
        final float radius = circleLayoutHeight / 6f;

        Paint p = pEmpty;
        float nextCircleCenter = circleLayoutWidth / 2;
        canvas.drawCircle(nextCircleCenter, circleLayoutHeight / 2, radius, p);
        
        invalidate();
    }
}
