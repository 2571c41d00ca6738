/*
 * Builds an image view that serves as a popup's close button and places it through the top and
 * left margins of RelativeLayout params. It measures the room left beside and below the popup
 * (screen size minus screen offset minus popup size) against the button size. From that it picks
 * one of four placements: a fixed screen corner, pinned near the left edge, pinned near the top,
 * or centred on the popup's top-left corner. Clicks go to the activity passed in.
 */
package com.allalin.androidreader.UIBase;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * Button to close a popup. When there is hardly room,
 * the button is bound to the side of the screen
 */
public class CloseableUIView extends ImageView {
	
	/**
	 * Button side in pixels, read from a dimension resource; both layout sides use it, so the
	 * button is square.
	 */
	int closeButtonDimension = getResources().getDimensionPixelSize(R.dimen.closeButtonDimension);
	int FULLSCREEN_MARGIN = 10;
	
	public CloseableUIView(Activity activity, int popupx, int popupy, int popupw, int popuph, int verticalOffset) {
		super(activity);
		TMLog.ed(CloseableUIView.class, "createCloseButton");
		
		RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(closeButtonDimension, closeButtonDimension);
		Drawable drawable = activity.getResources().getDrawable(R.drawable.webpopupclose);
		setImageDrawable(drawable);
		setTag("closeview");
		// The activity must be a TwixlReaderAndroidActivity, otherwise this cast throws
		// ClassCastException.
		setOnClickListener((TwixlReaderAndroidActivity)activity);
		
		// Example: width 1080, offsetX 0, popupw 1000 leaves 80, so with a 96-pixel button the
		// popup counts as full width.
		int diffWidth = (int)(ReaderApplication.width-ReaderApplication.offsetX-popupw);
		int diffHeight = (int)(ReaderApplication.height-ReaderApplication.offsetY-popuph);

		// completely fullscreen
		if(diffWidth<closeButtonDimension && diffHeight<closeButtonDimension){ 
			// No room on either side: the button sits in the screen's top-left corner, pushed down
			// by verticalOffset.
			ivlp.setMargins(FULLSCREEN_MARGIN, FULLSCREEN_MARGIN+verticalOffset,0,0);
		} else if(diffWidth<closeButtonDimension){  // fullwidth
			// Only width is short: x is half a button from the left edge and the button sits just
			// above the popup's top.
			ivlp.setMargins(closeButtonDimension/2,popupy-closeButtonDimension,0,0);
		} else if(diffHeight<closeButtonDimension){  // fullheight
			// Only height is short: the button sits left of the popup, half a button from the top.
			ivlp.setMargins(popupx-closeButtonDimension,closeButtonDimension/2,0,0);
		} else {
			// Enough room: the button's centre lands on the popup's top-left corner, e.g. popupx
			// 200, popupy 300, button 96 gives margins 152 and 252.
			ivlp.setMargins(popupx-closeButtonDimension/2,popupy-closeButtonDimension/2,0,0);
		}

		setLayoutParams(ivlp);
	}
}
