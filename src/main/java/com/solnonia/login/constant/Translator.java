/*
 * Converts dp and sp values to pixels and builds login screen views in code instead of from XML
 * layouts. All sizes go through dptopx or sptopx, which read the system display metrics.
 * createToolBarView and createButton both get their yellow top-to-bottom gradient from
 * getButtonDraw. The class keeps no state, and every call returns newly built objects that the
 * caller attaches to its own layout.
 */
package com.solnonia.login.constant;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solnonia.login.utils.L;

import java.io.IOException;
import java.io.InputStream;

public class Translator {
	
	/**
	 * Uses Resources.getSystem(), so the density is the whole screen's, not a per-activity
	 * configuration. The int cast drops the fraction: 4dp at density 2.625 is 10.5, which returns
	 * 10.
	 */
	public static int dptopx(float dp){
		  int px = (int) TypedValue.applyDimension(
                  TypedValue.COMPLEX_UNIT_DIP, dp,
                  Resources.getSystem().getDisplayMetrics());
		  return px ;
	}
	
	/**
	 * Applies the user's font scale on top of density. For example, 14sp at density 2 with font
	 * scale 1.0 gives 28.
	 */
	public static int sptopx(float sp){
		  int px = (int) TypedValue.applyDimension(
                  TypedValue.COMPLEX_UNIT_SP, sp,
                  Resources.getSystem().getDisplayMetrics());
		  return px ;
	}
	
	/**
     * 產生背景圖案
     * @param isRadius
     * @param color1
     * @param color2
     * @return GradientDrawable
     */
    @SuppressWarnings("deprecation")
	public static GradientDrawable getButtonDraw(boolean isRadius, int color1,
            int color2) {
        // The gradient goes from color1 at the top to color2 at the bottom. Corners are rounded to
        // 4dp only when isRadius is true.
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color1,
                        color2 });
        if (isRadius) {
            gradientDrawable.setCornerRadius(dptopx(4));
        }
        return gradientDrawable;
    }
    
    @SuppressWarnings("deprecation")
	public static GradientDrawable getEditTextDraw(boolean isRadius, int color1,
            int color2) {
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color1,
                        color2 });
        // Unlike getButtonDraw, this adds a fixed 1dp gray border before the optional rounding.
        gradientDrawable.setStroke(dptopx(1), Color.parseColor("#A7A7A7"));
        if (isRadius) {
            gradientDrawable.setCornerRadius(dptopx(4));
        }
        return gradientDrawable;
    }
	
	/**
	 * Builds a 56dp bar with a centered title and a back image that finishes the activity.
	 * toolBarId lets RelativeLayout siblings be placed against the bar.
	 */
	public static View createToolBarView(final Activity activity,String titleText,int toolBarId){
		// The height is kept in dp and converted again by dptopx each time it is used.
		int toolBarHeight = 56;
		L.d("toolBar height is " + dptopx(toolBarHeight));
		RelativeLayout.LayoutParams toolBarLayoutParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,dptopx(toolBarHeight)
        		);
        RelativeLayout toolBarLayout = new RelativeLayout(activity);
        // The bar background uses the same gradient colors as createButton but keeps square
        // corners, since isRadius is false.
        toolBarLayout.setBackgroundDrawable(getButtonDraw(false, Color.parseColor("#f7e235"), Color.parseColor("#eebd2c")));
        toolBarLayout.setLayoutParams(toolBarLayoutParams);
        
        RelativeLayout.LayoutParams titleTextLayoutParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT
        		);
        // The title spans the full width and is added first, so the back image added later is
        // drawn above its left end.
        titleTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView titleView = new TextView(activity);
        titleView.setLayoutParams(titleTextLayoutParams);
        titleView.setTextColor(Color.parseColor("#363636"));
        titleView.setText(titleText);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setGravity(Gravity.CENTER);
        toolBarLayout.addView(titleView);
        
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT
        		);
        imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The back image is a square 80% of the bar height. At density 2, 56dp is 112px, and
        // 112*8/10 becomes 89 through integer division.
        imageLayoutParams.height = dptopx(toolBarHeight) * 8 / 10;
        imageLayoutParams.width = dptopx(toolBarHeight) * 8 / 10;
        ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(imageLayoutParams);
        // Loads the image as a classpath resource through the activity's class, so the path is
        // taken from the root of the packaged resources.
        InputStream backImage = activity.getClass().getResourceAsStream("/res/drawable/twmloginback.png");
        imageView.setImageDrawable(Drawable.createFromStream(backImage, ""));
        // The stream is closed only after the drawable has been decoded from it. The null check
        // covers a resource that was not found.
        try {
        	if (backImage != null) {
        		backImage.close();
        	}
        } catch (IOException e) {
        	L.e(e.getMessage(), e);
        }
        // Tapping the image finishes the activity passed in, which serves as the back action.
        imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});
        toolBarLayout.addView(imageView);
        toolBarLayout.setId(toolBarId);
		return toolBarLayout;
	}
	
	public static ScrollView createScrollView(final Activity activity){
		ScrollView scrollView = new ScrollView(activity);
		// FrameLayout params mean the scroll view is meant for a FrameLayout parent. The
		// RelativeLayout MATCH_PARENT constant is the inherited ViewGroup value.
		FrameLayout.LayoutParams scrollViewParams = new FrameLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		scrollViewParams.gravity = Gravity.CENTER_HORIZONTAL;
		scrollView.setLayoutParams(scrollViewParams);
		scrollView.setBackgroundColor(Color.parseColor("#FFFFFF"));
		scrollView.setForegroundGravity(Gravity.CENTER);
		return scrollView;
	}
	
	@SuppressWarnings("deprecation")
	public static Button createButton(Activity activity,String text,ViewGroup.LayoutParams layoutParam,int id){
        Button button = new Button(activity);
		button.setLayoutParams(layoutParam);
		button.setId(id);
		button.setText(text);
		button.setTextColor(Color.parseColor("#363636"));
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		button.setBackgroundDrawable(getButtonDraw(true, Color.parseColor("#f7e235"), Color.parseColor("#eebd2c")));
		return button;
	}
	
}
