/*
 * Converts dp to pixels using the screen's horizontal physical dpi, and supplies typefaces loaded
 * from bundled asset font files or the system default.
 */
package com.rentetra.android.loginbox.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

public class UITheme {

	public static int dpToPx(Context ctx, int dp) {
		
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // Scales by xdpi over the 160 dpi baseline and rounds, so 10 dp at an xdpi of 320 gives 20
        // px; xdpi is the measured horizontal density, not the bucketed density.
        int px = Math.round(dp * (displayMetrics.xdpi / 160.0f));       
        return px;
          
        }

	public static Typeface getThinFont(Context ctx){
		
		// createFromAsset reads the file on every call, so callers that reuse a font should keep
		// the result.
		Typeface typeFace = Typeface.createFromAsset(ctx.getAssets(),"fonts/HelveticaNeueLTStd-Th.otf");
		return typeFace;
	}
	
	public static Typeface getLightFont(Context ctx){
		
		Typeface typeFace = Typeface.createFromAsset(ctx.getAssets(),"fonts/HelveticaNeueLTStd-Lt.otf");
		return typeFace;
	}
	
	public static Typeface getUltraLightFont(Context ctx){
		
		Typeface typeFace = Typeface.createFromAsset(ctx.getAssets(),"fonts/HelveticaNeueLTStd-UltLt.otf");
		return typeFace;
	}
	
	
	public static Typeface getMediumFont(Context ctx){
		
		Typeface typeFace = Typeface.createFromAsset(ctx.getAssets(),"fonts/HelveticaNeueLTStd-Md.otf");
		return typeFace;
	}
	
	public static Typeface getRomanFont(Context ctx){
		
		Typeface typeFace = Typeface.createFromAsset(ctx.getAssets(),"fonts/Helvetica_LT_55_Roman.ttf");
		return typeFace;
	}
	
	public static Typeface getRegularFont(Context ctx){
		
		// Returns the system default typeface rather than an asset file.
		Typeface typeFace = Typeface.DEFAULT;
		return typeFace;
	}
	
	public static Typeface getBoldItalicFont(Context ctx){
		
		Typeface typeFace = Typeface.createFromAsset(ctx.getAssets(),"fonts/HelveticaNeueCE-BoldItalic.ttf");
		return typeFace;
	}
}
